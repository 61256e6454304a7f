package org.zalvotix.vpn.core

/** A named category of options shown on the "Add a Network" screen. */
class AddGroup(
    val title: String,
    val entries: List<AddEntry>,
)
