package org.zalvotix.vpn.core

/** color token for a [CarryRow]. */
enum class CarryTone { GOOD, AMBER, OFF, PLAIN }
