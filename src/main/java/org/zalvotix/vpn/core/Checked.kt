/*
 * Check result: Ok holds Clean fields; Bad holds an error, an optional field name and text.
 */
package org.zalvotix.vpn.core

sealed class Checked {
    class Ok(
        val fields: Clean,
    ) : Checked()

    class Bad(
        val error: TunnelError,
        val field: String?,
        val text: String,
    ) : Checked()
}
