package org.zalvotix.vpn.core

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One row of a carried network's detail screen: an id, a title, a line of
 * text and a color token.
 */
@StabilityInferred(parameters = 1)
public class CarryRow(
    public val id: String,
    public val title: String,
    public val line: String,
    public val tone: CarryTone,
)
