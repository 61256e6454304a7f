package org.zalvotix.vpn.core

/** color token for a [CarryRow]. */
public enum class CarryTone { GOOD, AMBER, OFF, PLAIN }
