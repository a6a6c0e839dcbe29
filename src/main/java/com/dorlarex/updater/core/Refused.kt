package com.dorlarex.updater.core

/**
 * Thrown when an input is turned away.
 */
class Refused(message: String) : Exception(message)
