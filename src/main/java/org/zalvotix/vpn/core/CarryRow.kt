package org.zalvotix.vpn.core

/**
 * One row of a carried network's detail screen: an id, a title, a line of
 * text and a color token.
 */
public class CarryRow(
    public val id: String,
    public val title: String,
    public val line: String,
    public val tone: CarryTone,
)
