/*
 * Ok carries a result; Err carries an MvError, built directly or from a kind and words.
 */
package org.zalvotix.vpn.core

/**
 * Either a value or an error that a person can read.
 */
sealed class Mv<out T> {
    class Ok<T>(val value: T) : Mv<T>()
    class Err(val error: MvError) : Mv<Nothing>() {
        constructor(kind: MvFail, words: String) : this(MvError(kind, words))
    }
}
