package com.dorlarex.updater.core

/**
 * Reads the rooted-debugging switch from the `epd.conf` files.
 */
object DevSwitch {
    /** Candidate locations of epd.conf. */
    val CONF = listOf(
        "/data/user_de/0/com.dorlarex.epdsettings/files/epd.conf",
        "/data/local/onyx/epd.conf",
    )

    /**
     * True iff the last `adb_root=` line in the conf text reads 1; false for
     * null text or when the key is absent.
     */
    fun rootedDebuggingOn(confText: String?): Boolean {
        if (confText == null) return false
        var rootState = false
        for (line in confText.lines()) {
            val raw = line.trim()
            // The match is exact: "adb_root = 1" has a space before '=' and is ignored.
            if (raw.startsWith("adb_root=")) {
                // Each match overwrites, so the last adb_root line wins.
                rootState = (raw.removePrefix("adb_root=").trim() == "1")
            }
        }
        return rootState
    }
}
