/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.platform): plain HTTP over the JDK.
 */
package org.zalvotix.admin.platform

import java.net.HttpURLConnection
import java.net.URI

/**
 * Real HTTP requests through [HttpURLConnection]. A status of any kind comes back as a [Response];
 * only a failure to connect throws.
 */
open class Http(private val timeoutMs: Int = 15_000) {
    /** A status code and the whole body as text. */
    class Response(val code: Int, val body: String)

    /** Any method, with headers and a body (sent only when not empty). */
    open fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String = "",
        follow: Boolean = true,
        timeout: Int = timeoutMs,
    ): Response {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.instanceFollowRedirects = follow
            c.connectTimeout = timeout
            c.readTimeout = timeout
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body.isNotEmpty()) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val stream = if (code >= 400) c.errorStream else c.inputStream
            return Response(code, stream?.use { it.readBytes().decodeToString() }.orEmpty())
        } finally {
            c.disconnect()
        }
    }

    /** GET, following redirects when [follow]. */
    open fun get(url: String, follow: Boolean = true, timeout: Int = timeoutMs): Response =
        request("GET", url, follow = follow, timeout = timeout)

    /** POST of [body] with [headers]. */
    open fun post(url: String, headers: Map<String, String>, body: String): Response =
        request("POST", url, headers, body)

    /** GET of a large document, with a longer read time. */
    open fun getLarge(url: String): Response = get(url, true, timeoutMs * 4)
}
