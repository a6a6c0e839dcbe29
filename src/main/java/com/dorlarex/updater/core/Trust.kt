package com.dorlarex.updater.core

import java.security.PublicKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object Trust {

    /** The earliest time at which the clock counts as set. */
    private val CLOCK_FLOOR_MS = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli()

    /** Whether the clock can be trusted for expiry checks: it must be no
     *  earlier than the floor and than the date at the start of the
     *  installed build number, when that has ten digits. */
    fun clockSet(nowMs: Long, installedBuild: Long): Boolean {
        // A ten-digit build starts with yyyyMMdd: 2026031501 gives 2026-03-15 at midnight UTC, and
        // the last two digits are ignored.
        val ymd = installedBuild.toString()
        val burn = try {
            if (ymd.length != 10) 0L else LocalDate.of(
                ymd.substring(0, 4).toInt(),
                ymd.substring(4, 6).toInt(),
                ymd.substring(6, 8).toInt(),
            ).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (_: Exception) {
            // Any other length or an impossible date leaves only the fixed floor.
            0L
        }
        return nowMs >= maxOf(CLOCK_FLOOR_MS, burn)
    }

    private fun envelope(bytes: ByteArray, what: String): Envelope = try {
        Envelope.parse(bytes)
    } catch (_: JsonException) {
        throw Untrusted("The $what cannot be read")
    }

    /**
     * Reads one key list and checks its signature by the roots, its
     * serial against the floor and, when the clock is set, its expiry.
     */
    fun keyDoc(
        bytes: ByteArray,
        roots: Verifier,
        floor: Long,
        nowMs: Long,
        clockSet: Boolean,
    ): KeyDoc {
        val env = envelope(bytes, "key list")
        try {
            roots.open(env)
        } catch (_: SecurityException) {
            throw Untrusted("The key list is not signed by a key this device trusts")
        }
        val doc = try {
            KeyDoc.parse(env.signed)
        } catch (_: JsonException) {
            throw Untrusted("The key list cannot be read")
        }
        // A serial equal to the floor is accepted.
        if (doc.serial < floor) {
            throw Untrusted("The key list is older than the last one this device accepted")
        }
        val expires = doc.expires
        // Expiry is skipped when the clock is not set or the list gives no expiry.
        if (clockSet && expires != null
            && nowMs >= Instant.parse(expires).toEpochMilli()
        ) {
            throw Untrusted("The key list has expired")
        }
        return doc
    }

    /**
     * Verifies the key list and the update list against this device.
     * The given key list and the baked one, when given, are checked by
     * the same rules, and the one with the highest serial is used to
     * verify the update list. Raises Untrusted on any failure.
     */
    fun check(
        keysBytes: ByteArray,
        feedBytes: ByteArray,
        roots: List<PublicKey>,
        identity: Version,
        channel: Channel,
        floors: Floors,
        nowMs: Long,
        expectedFeed: String? = null,
        baked: ByteArray? = null,
    ): Verified {
        if (!identity.v2) {
            throw Untrusted("This device's version file has no update identity")
        }
        if (!channel.fits(identity)) {
            throw Untrusted("The update channel does not belong to this device")
        }
        if (roots.isEmpty()) {
            throw Untrusted("No update key is on this device")
        }
        val verifier = Verifier(roots)
        val clockSet = clockSet(nowMs, identity.build)

        // Of the candidates that verify, the highest serial wins; when
        // none does, the first failure is raised.
        var best: Pair<KeyDoc, ByteArray>? = null
        var last: Untrusted? = null
        // The given list is tried before the baked one. Since the comparison is strict, an equal
        // serial keeps the given list.
        for (raw in listOfNotNull(keysBytes, baked)) {
            try {
                val doc = keyDoc(raw, verifier, floors.keys, nowMs, clockSet)
                if (best == null || doc.serial > best.first.serial) best = doc to raw
            } catch (e: Untrusted) {
                if (last == null) last = e
            }
        }
        // last is non-null here: keysBytes is always a candidate, so if none won, at least one
        // failed.
        val (keys, bytes) = best ?: throw last!!

        val env = envelope(feedBytes, "update list")
        val feedKey = try {
            // The update list is verified with keys from the chosen key list, not with the roots.
            keys.feedVerifier().open(env)
        } catch (_: SecurityException) {
            throw Untrusted("The update list is not signed by a key this device trusts")
        }
        val feed = try {
            Feed.parse(env.signed)
        } catch (_: JsonException) {
            throw Untrusted("The update list cannot be read")
        }
        if (feed.deviceId != identity.deviceId || feed.variant != identity.variant) {
            throw Untrusted("The update list is for another device")
        }
        // && binds tighter than ||, so expectedFeed only narrows the channel's own feeds.
        if (feed.feed !in channel.feeds
            || expectedFeed != null && feed.feed != expectedFeed
        ) {
            throw Untrusted("The update list is for another channel")
        }
        // The floor's scope depends on the device identity, the feed and whether the channel is
        // dev.
        if (feed.serial < floors.feed(Floors.scope(identity, feed.feed, channel.dev))) {
            throw Untrusted("The update list is older than the last one this device accepted")
        }
        if (clockSet && nowMs >= feed.expiresMs) {
            throw Untrusted("The update list has expired")
        }
        return Verified(keys, bytes, feed, feedBytes, feedKey, Floors.scope(identity, feed.feed, channel.dev))
    }
}
