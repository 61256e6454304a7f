package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** What DAITA has done so far: decoy packets sent and packets held back. */
@Serializable
data class DaitaStat(val decoyPackets: Long = 0, val delayed: Long = 0)
