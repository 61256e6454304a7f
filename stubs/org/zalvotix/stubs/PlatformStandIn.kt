/*
 * Stand-in for the platform that hosts the VPN app: the apps installed on it (uids, packages,
 * signing certificates and labels), the connections the device sees, and whether another VPN
 * app holds the VPN slot. It answers TunnelHost and CallerFacts as the platform would.
 */
package org.zalvotix.stubs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.util.UUID
import org.zalvotix.vpn.core.Brand
import org.zalvotix.vpn.core.CallerFacts
import org.zalvotix.vpn.core.LinkSeen
import org.zalvotix.vpn.core.LinkType
import org.zalvotix.vpn.core.TunnelHost
import org.zalvotix.vpn.core.UsedRange
import org.zalvotix.vpn.core.VpnLink

/**
 * The installed apps, each under its uid. [ownRanges] and [changed] are the VPN app's own part,
 * handed in by the host.
 */
class PlatformStandIn(
    private val ownRanges: () -> List<UsedRange> = { emptyList() },
    private val changed: () -> Unit = {},
) : TunnelHost, CallerFacts {
    /** One installed package: its uid, name, label and signing certificate (SHA-256 hex). */
    class App(val uid: Int, val pkg: String, val label: String, val cert: String = certOf(pkg))

    val apps = listOf(
        App(10000, Brand.VPN_PACKAGE, "LibreVPN", Brand.VPN_CERT),
        App(10001, Brand.packageId, Brand.name, Brand.LP_CERT),
        App(10002, "com.example.work", "Work Chat"),
        App(10003, "com.example.notes", "Notes Sync"),
        // Two packages under one shared uid.
        App(10004, "com.example.suite.mail", "Suite Mail"),
        App(10004, "com.example.suite.calendar", "Suite Calendar"),
    )

    /** The connections the device sees now. */
    var links by mutableStateOf(listOf(LinkSeen(LinkType.WIFI, true, "Home")))

    /** The label of another VPN app that holds the VPN slot, or null. */
    var otherVpn by mutableStateOf<String?>(null)

    override fun packagesForUid(uid: Int) = apps.filter { it.uid == uid }.map { it.pkg }
    override fun packagesOf(uid: Int) = packagesForUid(uid)
    override fun certsOf(pkg: String) = apps.filter { it.pkg == pkg }.map { it.cert }.toSet()
    override fun labelOf(pkg: String) = apps.firstOrNull { it.pkg == pkg }?.label ?: pkg
    override fun ownRanges() = ownRanges.invoke()
    override fun now() = System.currentTimeMillis()
    override fun changed() = changed.invoke()
    override fun token() = UUID.randomUUID().toString()
    override fun isZalvoTix(pkg: String) = VpnLink.isZalvoTix(pkg, this)

    companion object {
        /** A stable certificate fingerprint for a package that the maker does not sign. */
        fun certOf(pkg: String): String =
            MessageDigest.getInstance("SHA-256").digest("cert:$pkg".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
