package com.dorlarex.updater.core

/** The v2 channel descriptor, also the daemon status channel block. */
data class Channel(
    val url: String,
    val feeds: List<String>,
    /** The default feed. Must be in feeds. */
    val defaultFeed: String,
    val dev: Boolean = false,
    val key: String? = null,
) {
    private val base get() = url.trimEnd('/')

    /** The feed directory: {url}/{deviceId}/{variant}. */
    fun feedDir(v: Version): String = "$base/${v.deviceId}/${v.variant}"
    /** The keyring URL (url-scoped, not per variant). */
    fun keysUrl() = "$base/keys.json"
    /** A feed document's URL. */
    fun feedUrl(v: Version, feed: String): String = "${feedDir(v)}/$feed.json"
    /** A payload's URL. */
    fun payloadUrl(v: Version, r: Release): String = "${feedDir(v)}/${r.payload}"

    /** Apply an explicit feed selection: an absent or unknown feed falls
     *  back to the default. */
    fun pick(selected: String?): String = if (selected != null && feeds.contains(selected)) selected else defaultFeed

    /** A v2 channel fits when every feed is named `<family>-<release>` with
     *  the installed release family. */
    fun fits(v: Version): Boolean = v.v2 && feeds.all { it.startsWith(v.channelFamily + "-") }

    /**
     * Keys match what fromStatus reads back; the linked map keeps this order.
     */
    fun map(): Map<String, Any?> = linkedMapOf(
        "url" to url,
        "feeds" to feeds,
        "default" to defaultFeed,
        "dev" to dev,
        "key" to key,
    )

    companion object {
        const val PATH = "/system/etc/dorlarex/channel.json"
        const val SCHEMA = 2L
        /** A feed selector name. */
        private val FEED = Regex("[a-z0-9][a-z0-9-]{0,63}")

        /** Validate and normalize a v2 descriptor; null = reject wholesale.
         *  The key is read only in developer mode. A `fallback` supplies
         *  feeds/default when the descriptor omits them. */
        fun parse(m: Map<String, Any?>?, dev: Boolean = false, fallback: Channel? = null): Channel? {
            if (m == null) return null
            return try {
                // A missing or non-Long schema counts as 0 and is rejected.
                if ((m["schema"] as? Long ?: 0L) < SCHEMA) return null
                // A missing or non-String url throws and is caught below, rejecting the
                // descriptor.
                val url = m["url"] as String
                // Reject URLs that Fetch does not allow.
                if (!Fetch.allowed(url)) return null
                // One non-String entry throws, rejecting the whole descriptor rather than dropping
                // that entry.
                val feeds = (m["feeds"] as? List<*>)?.map { it as String }
                        ?: fallback?.feeds
                        ?: emptyList()
                // An explicit default is taken as given and only checked against feeds below.
                val default = (m["default"] as? String)
                    ?: fallback?.defaultFeed?.takeIf { it in feeds }
                    ?: feeds.firstOrNull()
                // Outside developer mode the descriptor's key is ignored; in it the key may be
                // missing.
                val key = if (dev) m["key"] as String? else null
                // Also rejects an empty fallback, so a descriptor never yields a channel with no
                // feeds.
                if (feeds.isEmpty() || default == null || default !in feeds) return null
                // fail-closed on shape: each selector matches the feed
                // grammar, and no duplicates.
                if (feeds.any { !FEED.matches(it) }) return null
                // A set smaller than the list means a repeated feed name.
                if (feeds.toSet().size != feeds.size) return null
                Channel(url, feeds, default, dev, key)
            } catch (e: Exception) {
                null
            }
        }

        /** The daemon status channel block, read back into a Channel. */
        fun fromStatus(m: Map<String, Any?>?): Channel? {
            if (m == null) return null
            return try {
                // No schema, grammar or Fetch check here; dev is true only for a Boolean true.
                Channel(
                    url = m["url"] as String,
                    feeds = (m["feeds"] as List<*>).map { it as String },
                    defaultFeed = m["default"] as String,
                    dev = m["dev"] == true,
                    key = m["key"] as? String,
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
