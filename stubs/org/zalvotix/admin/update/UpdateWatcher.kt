/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.update): watches an update feed for a newer version.
 */
package org.zalvotix.admin.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A version on offer and where to get it. */
class UpdateOffer(val version: String, val url: String)

/**
 * Asks [feed] for the latest version when started and on each resume, and holds it as [offer]
 * while it is newer than [current] and not dismissed.
 */
class UpdateWatcher(private val current: String, private val feed: () -> UpdateOffer?) {
    var offer by mutableStateOf<UpdateOffer?>(null)
        private set
    private var dismissed: String? = null

    fun start(scope: CoroutineScope) = check(scope)

    fun resumed(scope: CoroutineScope) = check(scope)

    /** Hides the current offer until a still newer one comes. */
    fun dismiss() {
        dismissed = offer?.version
        offer = null
    }

    private fun check(scope: CoroutineScope) {
        scope.launch {
            val latest = withContext(Dispatchers.IO) { runCatching(feed).getOrNull() } ?: return@launch
            offer = latest.takeIf { newer(it.version, current) && dismissed?.let { d -> newer(it.version, d) } != false }
        }
    }

    /** Dotted versions compared part by part as numbers: 1.10 is newer than 1.9. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
