/*
 * Three possible results: Done carries an optional error, Expired carries a message, and Keep
 * carries nothing.
 */
package com.dorlarex.updater

sealed class Outcome {
    data class Done(val error: String?) : Outcome()
    data class Expired(val message: String) : Outcome()
    object Keep : Outcome()
}
