package com.dorlarex.updater.core

/**
 * Thrown when JSON text, or a document read from it, is malformed; the message names the place.
 */
class JsonException(message: String) : Exception(message)
