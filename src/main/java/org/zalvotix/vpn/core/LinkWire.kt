/*
 * Converts link requests and replies to JSON strings and back through EngineWire.json, so both
 * directions share one encoding configuration.
 */
package org.zalvotix.vpn.core

/**
 * The link's wire strings: encodes [LinkRequest] and [LinkReply] lines with the engine's
 * JSON and parses them back, giving null for a missing or malformed line.
 */
object LinkWire {

    /** Client → daemon request line. */
    fun request(r: LinkRequest): String =
        EngineWire.json.encodeToString(LinkRequest.serializer(), r)

    /**
     * Any exception while decoding, not only a syntax error, becomes null, so callers cannot tell
     * why a line was rejected.
     */
    fun parseRequest(s: String?): LinkRequest? =
        s?.let { try { EngineWire.json.decodeFromString(LinkRequest.serializer(), it) } catch (e: Exception) { null } }

    /** Daemon → client reply line. */
    fun reply(r: LinkReply): String =
        EngineWire.json.encodeToString(LinkReply.serializer(), r)

    /**
     * Mirrors parseRequest for replies.
     */
    fun parseReply(s: String?): LinkReply? =
        s?.let { try { EngineWire.json.decodeFromString(LinkReply.serializer(), it) } catch (e: Exception) { null } }

}
