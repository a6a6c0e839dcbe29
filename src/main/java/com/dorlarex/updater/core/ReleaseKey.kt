package com.dorlarex.updater.core

import java.security.PublicKey

/** A key trusted for signing releases: its id, its fingerprint and the public key itself. */
data class ReleaseKey(
    val id: String,
    val fingerprint: String,
    val key: PublicKey,
)
