package com.dorlarex.updater.core

/** What runs on this device, as [Selector] weighs a release against it. */
data class Installed(
    val build: Long,
    val device: String,
    val base: String,
    /** Whether `super` has room for a spare system partition. */
    val hasSpare: Boolean,
)
