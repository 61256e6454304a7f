package org.zalvotix.vpn.core

/** A typed failure with a human line the UI can show. */
class MvError(
    val kind: MvFail,
    val words: String
)
