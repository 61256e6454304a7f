package org.zalvotix.vpn.core

// Snapshot of a Mullvad link together with its current runtime state.
class MullvadOptionsView(
    val link: MullvadLink,
    val running: List<String>,
    val daita: DaitaStat?,
    val working: Boolean,
    val note: String?,
    val countries: List<MvCountry>?)
