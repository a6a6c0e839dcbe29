package com.dorlarex.updater.core

/**
 * Lowest accepted versions: one for the keys and one per feed scope
 * (`device/variant/feed`, prefixed with `dev/` for development feeds).
 */
data class Floors(val keys: Long = 0, val feeds: Map<String, Long> = emptyMap()) {
    /**
     * A scope with no entry has floor 0, so any version passes.
     */
    fun feed(scope: String): Long = feeds[scope] ?: 0

    /** Plain map form, for writing as JSON. */
    fun map(): Map<String, Any> =
        linkedMapOf("keys" to keys, "feeds" to LinkedHashMap(feeds))

    companion object {
        // For dev = true, deviceId "a", variant "b" and feed "stable", this gives
        // "dev/a/b/stable".
        fun scope(v: Version, feed: String, dev: Boolean): String =
            (if (dev) "dev/" else "") + "${v.deviceId}/${v.variant}/$feed"

        /** Reads the map form; missing or non-numeric values count as 0 or are skipped. */
        @Suppress("UNCHECKED_CAST")
        fun of(m: Map<String, Any?>?): Floors {
            if (m == null) return Floors()
            val f = m["feeds"] as? Map<String, Any?>
            // Feed entries whose value is not a Long are dropped.
            val map = f?.mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }?.toMap() ?: emptyMap()
            return Floors(keys = m["keys"] as? Long ?: 0, feeds = map)
        }
    }
}
