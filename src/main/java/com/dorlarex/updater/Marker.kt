/*
 * Records a requested action with an id, a time and an optional name, and gives each action a
 * deadline measured from its time.
 */
package com.dorlarex.updater

/**
 * An action that was asked for, and when.
 */
data class Marker(val id: String, val action: String, val at: Long, val name: String?) {

    /** How long after [at] the action may take. */
    val deadlineMs: Long get() = if (action == INSTALL) INSTALL_MS else RESTART_MS

    /**
     * Any action other than INSTALL, including an unknown string, gets RESTART_MS.
     */
    companion object {
        const val RESTART = "restart"
        /** Ninety seconds for a restart. */
        const val RESTART_MS = 90_000L
        const val INSTALL = "install"
        /** Fifteen minutes for an install. */
        const val INSTALL_MS = 900_000L
    }
}
