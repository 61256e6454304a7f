package org.zalvotix.vpn.core

/** A network entry: what it is called and its spec. */
class WhereNet(val title: String, val spec: NetSpec)
