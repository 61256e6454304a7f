package org.zalvotix.vpn.core

/** An address range; the same thing as [Prefix]. */
typealias Cidr = Prefix
