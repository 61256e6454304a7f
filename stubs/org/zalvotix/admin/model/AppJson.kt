/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.model): the app-wide JSON setup.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.json.Json

/** The JSON the app reads answers with: unknown keys are passed over, defaults are written. */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
