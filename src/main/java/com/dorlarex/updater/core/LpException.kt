package com.dorlarex.updater.core

/**
 * An exception that carries only a message, with no cause.
 */
class LpException(message: String) : Exception(message)
