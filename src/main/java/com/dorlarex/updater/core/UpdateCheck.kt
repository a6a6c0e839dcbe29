package com.dorlarex.updater.core

import java.security.PublicKey

/**
 * The update decision from one channel, given the facts already read: fetches
 * the update keys and the update list, verifies them and picks an offer.
 * Nothing is written here.
 */
class UpdateCheck(
    private val channel: Channel,
    private val roots: List<PublicKey>,
    private val bakedKeys: ByteArray? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Where a found release's payload is downloaded from. */
    fun payloadUrl(v: Version, r: Release): String = channel.payloadUrl(v, r)

    fun run(
        version: Version,
        hasSpare: Boolean,
        feed: String,
        floors: Floors,
    ): Found {
        // These checks come before any fetch, so a device without roots, with a v1 version file or
        // asking for a foreign feed never goes to the network.
        if (roots.isEmpty()) {
            throw Fetch.Failed("No update key is on this device")
        }
        if (!version.v2) {
            throw Fetch.Failed("This device's version file has no update identity")
        }
        if (feed !in channel.feeds) {
            throw Fetch.Failed("The update list is for another channel")
        }
        // Each download is capped at 1 MiB (1_048_576 bytes).
        val keys = Fetch.bytes(channel.keysUrl(), 1_048_576)
        val listing = Fetch.bytes(channel.feedUrl(version, feed), 1_048_576)
        val verified = try {
            Trust.check(keys, listing, roots, version, channel, floors, nowMs(), feed, bakedKeys)
        } catch (e: Untrusted) {
            // Callers see a single failure type. The Untrusted message is shown as it is, which is
            // why it must not echo list bytes.
            throw Fetch.Failed(e.message ?: "The update list cannot be trusted")
        }
        return Found(
            verified = verified,
            offer = Selector.pick(
                installed = version.installed(hasSpare),
                feed = verified.feed,
            ),
        )
    }

    /** The verified update list and the release it offers, if any. */
    class Found(val verified: Verified, val offer: Release?) {
        val keysBytes get() = verified.keysBytes
        val feedBytes get() = verified.feedBytes
        val feed get() = verified.feed
    }
}
