/*
 * Keeps the tunnels that other apps ask for, per package, and decides whether a request is
 * refused, applied at once or held until the person answers. Each public call first identifies the
 * caller by uid; add runs through begin, which either reconnects a tunnel approved once before or
 * queues a pending question under a host-issued token. approve later repeats the certificate,
 * existence, overlap and limit checks, since the state may have moved on, then writes to store and
 * approved. update writes directly unless the change widens the grant, in which case it is queued
 * too. Pending questions live only in memory and expire after EXPIRES_MS; each write that reaches
 * the store calls host.changed().
 */
package org.zalvotix.vpn.core

/**
 * The whole externally-added-tunnel transaction as pure functions: ownership, validation, the overlap rule and
 * "pending until the person approves".
 *
 * It touches neither the filesystem nor Android. The host — the service — supplies who is there (package →
 * signing-certificate digests, uid → packages, own ranges), labels, tokens, the clock and when to save.
 */
class TunnelCore(
    private val host: TunnelHost,
    val store: ExternalTunnelStore,
    val approved: ApprovedStore? = null,
) {
    /**
     * Open questions keyed by token; insertion order is what lets queue drop the oldest first.
     */
    private val pending = LinkedHashMap<String, PendingTunnel>()

    /**
     * Any result other than Ok makes every public entry point answer with refused (or null in
     * mine).
     */
    private fun who(uid: Int): TunnelOwner.Who = TunnelOwner.identify(uid, host.packagesOf(uid), host::certsOf)

    private fun refused() = TunnelReply.fail(
        TunnelError.NOT_ALLOWED,
        "This app can't be told apart from other apps: no private network.",
    )

    /** Every subnet that is in use: our part plus those of all externally created tunnels — nothing may shadow another. */
    private fun used(): List<UsedRange> = host.ownRanges() +
        store.all().flatMap { t -> t.allowedIps.map { UsedRange(t.ownerPackage, it) } }

    /**
     * replace is false here, so an approval of this request creates a tunnel and fails with EXISTS
     * if one appeared meanwhile.
     */
    fun add(uid: Int, f: TunnelFields): TunnelReply {
        val w = who(uid) as? TunnelOwner.Who.Ok ?: return refused()
        return begin(w, f, replace = false)
    }

    fun update(uid: Int, f: TunnelFields): TunnelReply {
        val w = who(uid) as? TunnelOwner.Who.Ok ?: return refused()
        // A null id becomes an empty string before the lookup, and the error text shows at most 40
        // characters of it.
        val id = f.id?.trim().orEmpty()
        val old = store.get(w.pkg, id)
            ?: return TunnelReply.fail(TunnelError.NOT_FOUND, "No tunnel \"${id.take(40)}\" of yours.")
        // owns compares the stored ownerCert with the package's current signing certificates, so a
        // re-signed app cannot edit the tunnel.
        if (!TunnelOwner.owns(old, w.pkg, host.certsOf(w.pkg))) return TunnelReply.fail(
            TunnelError.NOT_OWNER,
            "This app is not signed with the certificate that was approved.",
        )
        val c = when (val r = TunnelChecks.validate(f)) {
            is Checked.Bad -> return TunnelReply.fail(r.error, r.text, r.field)
            is Checked.Ok -> r.fields
        }
        TunnelChecks.overlap(w.pkg, c.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP, "$clash overlaps a network that is already in use.", "allowedIps")
        }
        // A change that widens what was granted is not silently replaced — it goes back to ask once more.
        if (TunnelChecks.widens(old, c)) return queue(w, c, replace = true)
        // A non-widening update keeps the original ownerCert and approvedAt and only refreshes the
        // label and the fields.
        store.put(
            ExternalTunnel(
                c.id, w.pkg, old.ownerCert, host.labelOf(w.pkg), c.name, c.icon, c.address, c.privateKey,
                c.serverPublicKey, c.presharedKey, c.endpoint, c.allowedIps, c.keepalive, c.mtu, c.dnsServer, c.dnsDomains,
                old.approvedAt,
            ),
        )
        host.changed()
        return TunnelReply(true, "updated", tunnelId = c.id)
    }

    fun remove(uid: Int, id: String?): TunnelReply {
        val w = who(uid) as? TunnelOwner.Who.Ok ?: return refused()
        val t = store.get(w.pkg, id?.trim().orEmpty())
            ?: return TunnelReply.fail(TunnelError.NOT_FOUND, "No tunnel \"${(id ?: "").take(40)}\" of yours.")
        if (!TunnelOwner.owns(t, w.pkg, host.certsOf(w.pkg))) return TunnelReply.fail(
            TunnelError.NOT_OWNER,
            "This app is not signed with the certificate that was approved.",
        )
        store.remove(w.pkg, t.id)
        // Drops any open question for this tunnel, so approving it later cannot bring the removed
        // tunnel back.
        pending.values.removeAll { it.pkg == w.pkg && it.fields.id == t.id }
        host.changed()
        return TunnelReply(true, "removed", tunnelId = t.id)
    }

    /**
     * null means the caller could not be identified, which differs from an empty list of tunnels.
     */
    fun mine(uid: Int): List<ExternalTunnel>? {
        val w = who(uid) as? TunnelOwner.Who.Ok ?: return null
        val certs = host.certsOf(w.pkg)
        // Tunnels whose approved certificate no longer matches the app's signers are hidden.
        return store.of(w.pkg).filter { TunnelOwner.owns(it, w.pkg, certs) }
    }

    private fun begin(w: TunnelOwner.Who.Ok, f: TunnelFields, replace: Boolean): TunnelReply {
        val c = when (val r = TunnelChecks.validate(f)) {
            is Checked.Bad -> return TunnelReply.fail(r.error, r.text, r.field)
            is Checked.Ok -> r.fields
        }
        // A tunnel that was already allowed once comes back without a question if it asks for the same
        // thing; otherwise it is a new question after all.
        knownBefore(w, c)?.let { return reconnect(w, c, it) }
        // Reached only when knownBefore found nothing, so an existing id here must go through
        // UPDATE.
        if (store.get(w.pkg, c.id) != null) return TunnelReply.fail(TunnelError.EXISTS, "You already have a tunnel \"${c.id}\": use UPDATE.", "id")
        // At most 8 tunnels per app and 16 in total.
        if (store.of(w.pkg).size >= TunnelChecks.MAX_PER_OWNER || store.all().size >= TunnelChecks.MAX_TOTAL) {
            // With 8 tunnels for this app, or 16 across all apps, a new request fails here before
            // any question is asked.
            return TunnelReply.fail(TunnelError.LIMIT, "There are too many tunnels already.")
        }
        TunnelChecks.overlap(w.pkg, c.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP, "$clash overlaps a network that is already in use.", "allowedIps")
        }
        // From add this queues a creation; approve will check once more that the id is still free.
        return queue(w, c, replace)
    }

    /** Is this name one of ours, for this app and this signer, that the service has already once allowed? */
    private fun knownBefore(w: TunnelOwner.Who.Ok, c: Clean): ExternalTunnel? {
        // Without an approved store nothing ever reconnects silently.
        val approvals = approved ?: return null
        // Silent reconnect also needs the host's autoReconnect setting and a package the host
        // accepts via isZalvoTix.
        if (!host.autoReconnect() || !host.isZalvoTix(w.pkg)) return null
        val old = approvals.get(w.pkg, c.id) ?: return null
        // Only for an unchanged tunnel. If it asks for something else, the person has to see again.
        if (old.ownerCert.equals(w.cert, ignoreCase = true) && old.serverPublicKey == c.serverPublicKey &&
            !TunnelChecks.widens(old, c)
        ) return old
        return null
    }

    private fun reconnect(w: TunnelOwner.Who.Ok, c: Clean, old: ExternalTunnel): TunnelReply {
        TunnelChecks.overlap(w.pkg, c.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP, "$clash overlaps a network that is already in use.", "allowedIps")
        }
        // The tunnel may still be live; then it is overwritten, reported as updated, and the limit
        // is not counted.
        val live = store.get(w.pkg, c.id)
        if (live == null && (store.of(w.pkg).size >= TunnelChecks.MAX_PER_OWNER ||
                store.all().size >= TunnelChecks.MAX_TOTAL)
        ) return TunnelReply.fail(TunnelError.LIMIT, "There are too many tunnels already.")
        // The original certificate and approval time carry over, so a reconnect does not count as
        // a new approval.
        val t = ExternalTunnel(
            c.id, w.pkg, old.ownerCert, host.labelOf(w.pkg), c.name, c.icon, c.address, c.privateKey,
            c.serverPublicKey, c.presharedKey, c.endpoint, c.allowedIps, c.keepalive, c.mtu, c.dnsServer, c.dnsDomains,
            old.approvedAt,
        )
        store.put(t)
        // The approved copy is refreshed with the new fields, so the next comparison in
        // knownBefore uses them.
        approved?.put(t)
        host.changed()
        host.quiet("Reconnected ${c.name}")
        return TunnelReply(true, if (live != null) "updated" else "added", tunnelId = c.id)
    }

    private fun queue(w: TunnelOwner.Who.Ok, c: Clean, replace: Boolean): TunnelReply {
        val now = host.now()
        // Clears expired questions and any earlier one for the same package and id, so each tunnel
        // has at most one open token.
        pending.values.removeAll { now - it.at > EXPIRES_MS || (it.pkg == w.pkg && it.fields.id == c.id) }
        // Keep at most 16 open questions; the oldest go first.
        while (pending.size >= 16) pending.remove(pending.keys.first())
        val p = PendingTunnel(host.token(), replace, w.pkg, w.cert, host.labelOf(w.pkg), c, now)
        pending[p.token] = p
        return TunnelReply(true, "pending", tunnelId = c.id, token = p.token)
    }

    /**
     * An expired entry returns null but stays in the map until queue purges it.
     */
    fun pending(token: String?): PendingTunnel? =
        token?.let { pending[it]?.takeIf { p -> host.now() - p.at <= EXPIRES_MS } }

    fun approve(token: String?): TunnelReply {
        val p = pending(token)
            ?: return TunnelReply.fail(TunnelError.EXPIRED, "The request is no longer there. Send it again.")
        // The token is consumed before the checks, so a failed approve cannot be repeated with it.
        pending.remove(p.token)
        // The certificate seen when asking must still be among the app's signers, compared without
        // case.
        if (host.certsOf(p.pkg).none { it.equals(p.cert, ignoreCase = true) }) return TunnelReply.fail(
            TunnelError.NOT_OWNER, "The app changed while the question was open.",
        )
        val old = store.get(p.pkg, p.fields.id)
        // The store may have changed while the question was open.
        if (!p.update && old != null) return TunnelReply.fail(TunnelError.EXISTS, "You already have a tunnel \"${p.fields.id}\".", "id")
        if (p.update && old == null) return TunnelReply.fail(TunnelError.NOT_FOUND, "The tunnel is gone.")
        TunnelChecks.overlap(p.pkg, p.fields.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP, "$clash overlaps a network that is already in use.", "allowedIps")
        }
        // Limits apply only when the approval creates a tunnel; an update replaces one in place.
        if (old == null && (store.of(p.pkg).size >= TunnelChecks.MAX_PER_OWNER || store.all().size >= TunnelChecks.MAX_TOTAL)) {
            return TunnelReply.fail(TunnelError.LIMIT, "There are too many tunnels already.")
        }
        val c = p.fields
        // An update keeps the first approved certificate; approvedAt always becomes the moment of
        // this approval.
        val made = ExternalTunnel(
            c.id, p.pkg, old?.ownerCert ?: p.cert, p.label, c.name, c.icon, c.address, c.privateKey,
            c.serverPublicKey, c.presharedKey, c.endpoint, c.allowedIps, c.keepalive, c.mtu, c.dnsServer, c.dnsDomains, host.now(),
        )
        store.put(made)
        approved?.put(made)
        host.changed()
        return TunnelReply(true, if (p.update) "updated" else "added", tunnelId = c.id)
    }

    fun deny(token: String?): TunnelReply {
        // The answer is DENIED even if the token was null, unknown or already gone.
        token?.let { pending.remove(it) }
        return TunnelReply.fail(TunnelError.DENIED, "The person did not allow it.")
    }

    /** Was ITS tunnel taken away in the manager: the approval gets lost forever — another question the next time. */
    fun removeByPerson(pkg: String, id: String) {
        // The approval is forgotten first, so knownBefore cannot reconnect it; changed fires only
        // if the store actually removed something.
        approved?.forget(pkg, id)
        if (store.remove(pkg, id)) host.changed()
    }

    companion object {
        /**
         * Ten minutes, 600000 ms, measured against host.now().
         */
        const val EXPIRES_MS: Long = 10 * 60 * 1000
    }
}
