package org.zalvotix.vpn.core

/** status chip presentation kinds. */
enum class ChipKind {
    /** a neutral recorded state. */
    STATE,

    /** a recorded waiting state. */
    WAITING,

    /** a recorded connected state. */
    UP,

    /** carried bytes. */
    TRAFFIC,
}
