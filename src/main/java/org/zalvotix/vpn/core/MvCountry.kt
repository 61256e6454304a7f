package org.zalvotix.vpn.core

/** A country in the relay list, with how many servers it has. */
class MvCountry(
    val code: String,
    val name: String,
    val servers: Int
)
