/*
 * Access-check outcome: Open, or Closed carrying the reply to return.
 */
package org.zalvotix.vpn.core

sealed class VpnDoor {

    object Open : VpnDoor()

    class Closed(val reply: ControlReply) : VpnDoor()
}
