/*
 * Numeric codes 1 to 10, one per reason a tunnel request can fail.
 */
package org.zalvotix.vpn.core

/** The unique, stable error codes. */
enum class TunnelError(val code: Int) {
    NOT_ALLOWED(1),
    BAD_REQUEST(2),
    OVERLAP(3),
    NOT_FOUND(4),
    NOT_OWNER(5),
    EXISTS(6),
    DENIED(7),
    LIMIT(8),
    EXPIRED(9),
    NO_VPN_PERMISSION(10),
}
