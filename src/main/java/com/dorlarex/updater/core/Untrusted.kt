package com.dorlarex.updater.core

/**
 * Thrown when the update list cannot be trusted. [UpdateCheck] passes the
 * message on to the user, so it must never echo the unauthenticated bytes.
 */
class Untrusted(message: String) : Exception(message)
