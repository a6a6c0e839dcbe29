/*
 * Stages of the updater, from idle through checking, downloading, installing and restarting.
 */
package com.dorlarex.updater

enum class Phase { IDLE, CHECKING, DOWNLOADING, INSTALLING, RESTARTING }
