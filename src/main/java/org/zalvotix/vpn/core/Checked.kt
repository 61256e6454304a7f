/*
 * Check result: Ok holds Clean fields; Bad holds an error, an optional field name and text.
 */
package org.zalvotix.vpn.core

public sealed class Checked {
    public class Ok(
        public val fields: Clean,
    ) : Checked()

    public class Bad(
        public val error: TunnelError,
        public val field: String?,
        public val text: String,
    ) : Checked()
}
