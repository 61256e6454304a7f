/*
 * Stand-in for the ZalvoTix app's end of the link: it holds the servers that ZalvoTix has paired,
 * each with the net that reaches it, and answers link lines (LinkWire) from the VPN app after
 * checking the caller with VpnLink.allowCaller.
 */
package org.zalvotix.stubs

import org.zalvotix.admin.platform.Crypto
import org.zalvotix.vpn.core.CallerFacts
import org.zalvotix.vpn.core.LinkReply
import org.zalvotix.vpn.core.LinkServer
import org.zalvotix.vpn.core.LinkWire
import org.zalvotix.vpn.core.LinkedNet
import org.zalvotix.vpn.core.NetPeerSpec
import org.zalvotix.vpn.core.NetSpec
import org.zalvotix.vpn.core.VpnHolding
import org.zalvotix.vpn.core.VpnLink
import org.zalvotix.vpn.core.Wg

/** One paired server, reached on [range] through the documentation address [endpoint]. */
class ZalvoTixStandIn(private val facts: CallerFacts, crypto: Crypto = Crypto()) {
    private class Server(val id: String, val title: String, val serverId: String, val range: String, val endpoint: String)

    private val servers = listOf(
        Server("home", "Home server", "zx-4f2a", "10.77.0.0/24", "192.0.2.10:51820"),
    )
    private val keys = Wg.generate(crypto)
    private val peerKey = Wg.generate(crypto).publicKey

    /** Answers one request line from the app under [uid], named [callingPackage]. */
    fun answer(line: String, callingPackage: String?, uid: Int): String {
        if (!VpnLink.allowCaller(callingPackage, uid, facts)) return LinkWire.reply(LinkReply(error = "not-allowed"))
        val req = LinkWire.parseRequest(line) ?: return LinkWire.reply(LinkReply(error = "bad-request"))
        return LinkWire.reply(
            when (req.method) {
                VpnLink.M_SERVERS -> LinkReply(true, nets = servers.map(::net), servers = servers.map { LinkServer(it.id, it.title, it.serverId) })
                else -> LinkReply(error = "unknown-method")
            },
        )
    }

    private fun net(s: Server) = VpnHolding.linkedNetId(s.id).let { id ->
        LinkedNet(
            id, s.title,
            NetSpec(id, keys.privateKey, listOf("10.77.0.2/32"),
                listOf(NetPeerSpec(peerKey, endpoint = s.endpoint, allowedIps = listOf(s.range), keepalive = 25))),
        )
    }
}
