package com.dorlarex.updater.core

/**
 * A key set and an update list once their signatures have verified, together
 * with the bytes they were parsed from, the signer and the scope.
 */
class Verified(
    val keyDoc: KeyDoc,
    val keysBytes: ByteArray,
    val feed: Feed,
    val feedBytes: ByteArray,
    val signer: String,
    val scope: String,
)
