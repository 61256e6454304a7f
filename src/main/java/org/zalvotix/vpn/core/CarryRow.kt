package org.zalvotix.vpn.core

/**
 * One row of a carried network's detail screen: an id, a title, a line of
 * text and a color token.
 */
class CarryRow(
    val id: String,
    val title: String,
    val line: String,
    val tone: CarryTone,
)
