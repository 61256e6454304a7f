package org.zalvotix.vpn.core

/** Account details plus the relay list. */
class MvOpened(
    val account: String,
    val token: String,
    val list: MvRelayList
)
