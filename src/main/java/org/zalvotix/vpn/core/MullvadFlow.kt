/*
 * Drives a Mullvad connection from a typed account number to a finished connection file, with
 * network calls going through MullvadAccountApi. open must succeed first: its MvOpened carries the
 * account, a token and the relay list that choose, add, devices and remove read. add registers a
 * fresh key and returns a MullvadLink, and forget later removes the device using only that link.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.platform.Crypto

/**
 * The Mullvad connect steps: open the account (token plus relay list), pick a
 * relay (the named one, or the fastest of a country), add a device and get back
 * the connection file, and list or remove the account's devices. Keys are
 * generated through the given [Crypto].
 */
class MullvadFlow(
    private val api: MullvadAccountApi,
    private val crypto: Crypto,
    private val probe: MvProbe,
) {
    /** Digits check, login, and the relay list, or the error that stopped it. */
    fun open(typed: String): Mv<MvOpened> {
        // A number that MullvadAccountNumber.clean rejects fails before any network call.
        val account = MullvadAccountNumber.clean(typed)
            ?: return Mv.Err(MvFail.BAD_ACCOUNT, "A Mullvad account number is 16 digits.")
        val token = api.open(account)
        // Each step returns the first non-Ok outcome unchanged, so no relay list is fetched when
        // login fails.
        if (token !is Mv.Ok) return token as Mv.Err
        val list = api.relays()
        if (list !is Mv.Ok) return list as Mv.Err
        return Mv.Ok(MvOpened(account, token.value, list.value))
    }

    /**
     * A named relay is looked up in the chosen country (null when it is not there);
     * otherwise the fastest of that country.
     */
    fun choose(o: MvOpened, countryCode: String, hostname: String?): MvRelay? =
        if (hostname != null) o.list.relays.firstOrNull { it.hostname == hostname && it.countryCode == countryCode }
        else MullvadSetup.fastest(o.list.relays, countryCode, probe)

    /**
     * Mints the device and returns the finished connection file with the
     * bookkeeping to keep it.
     */
    fun add(
        o: MvOpened,
        relay: MvRelay,
        fastest: Boolean,
        block: List<String> = emptyList(),
    ): Mv<MvAdded> {
        // The key pair is generated here; the private key only goes into the connection file.
        val keys = Wg.generate(crypto)
        // The pair is made before the call and never reused, so a failed addDevice discards it and
        // a retry sends a new public key.
        val device = api.addDevice(o.token, keys.publicKey)
        if (device !is Mv.Ok) return device as Mv.Err
        // The link keeps the account and device id, so forget can remove the device later without
        // an MvOpened.
        val conf = MullvadSetup.conf(keys.privateKey, device.value, relay, o.list, block)
        return Mv.Ok(MvAdded(
            conf,
            MullvadLink(
                o.account,
                device.value.id,
                device.value.name,
                relay.hostname,
                relay.countryCode,
                relay.country,
                relay.city,
                fastest,
                block,
            ),
            "Mullvad (${relay.country})",
        ))
    }

    /**
     * Both calls reuse the token from open; forget mints its own instead.
     */
    fun devices(o: MvOpened): Mv<List<MvDevice>> = api.devices(o.token)

    fun remove(o: MvOpened, id: String): Mv<Unit> = api.removeDevice(o.token, id)

    /**
     * Removes this device's slot using only the saved account and device id:
     * mint a fresh token, delete. A device already gone on Mullvad's side is
     * still forgotten, not carried as a permanent "couldn't remove".
     */
    fun forget(link: MullvadLink): String? {
        // Returns null on success and the error words otherwise.
        val t = api.token(link.account)
        if (t !is Mv.Ok) return (t as Mv.Err).error.words
        val token = t.value
        // A 404 is recognised only by kind OTHER together with the text "(404)" in the error
        // words; any other failure returns its words.
        return when (val r = api.removeDevice(token, link.deviceId)) {
            is Mv.Err ->
                // A device already deleted on Mullvad's side still counts as forgotten.
                if (r.error.kind == MvFail.OTHER && r.error.words.contains("(404)")) null
                else r.error.words
            else -> null
        }
    }
}
