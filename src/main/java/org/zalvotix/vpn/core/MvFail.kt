package org.zalvotix.vpn.core

/** What went wrong, in a kind the UI can map to a human message. */
enum class MvFail {
    /** The account number was not valid. */
    BAD_ACCOUNT,
    /** The account is expired. */
    EXPIRED,
    /** Every device slot is taken. */
    TOO_MANY_DEVICES,
    /** No connection, so it could not reach the service. */
    NO_NETWORK,
    /** Too soon, the rate limit. */
    THROTTLED,

    /** Anything else. */
    OTHER
}
