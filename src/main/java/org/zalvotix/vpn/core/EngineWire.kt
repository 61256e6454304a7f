/*
 * The one JSON setup that every line to and from the engine and the link is written with.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.json.Json

/** The engine's wire: unknown keys are passed over so either side may be newer. */
object EngineWire {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
