package com.dorlarex.updater.core

import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * The update list of one feed for one device and variant: the releases on offer, with the
 * list's serial (for the freshness floor) and its expiry.
 */
data class Feed(
    val feed: String,
    val serial: Long,
    val deviceId: String,
    val variant: String,
    val expiresMs: Long,
    val releases: List<Release>,
) {
    companion object {
        const val SCHEMA = 1L

        @Throws(JsonException::class)
        fun parse(bytes: ByteArray): Feed {
            val o = Fields.of(Json.parse(bytes.decodeToString()), "update list")
            if (o.long("schema") != SCHEMA) {
                throw JsonException("update list: schema ${o.long("schema")} is not understood")
            }
            if (o.string("kind") != "feed") {
                throw JsonException("update list: kind must be feed")
            }
            val serial = o.long("serial")
            if (serial < 1) throw JsonException("update list: serial must be 1 or more")
            val expires = Instant.parse(time(o, "expires", "update list")).toEpochMilli()
            // A release of a kind this build does not know is kept; Selector passes it over.
            val releases = o.list("releases").mapIndexed { i, raw ->
                val r = Fields.of(raw, "release $i")
                Release(
                    kind = Kind.of(r.string("kind")),
                    name = r.string("name"),
                    build = r.long("build"),
                    base = r.string("base"),
                    payload = r.string("payload"),
                    size = r.long("size"),
                    sha256 = r.string("sha256").also {
                        if (!Bytes.isSha256Hex(it)) throw JsonException("release $i: sha256 must be 64 lowercase hex digits")
                    },
                    date = r.string("date"),
                    notes = r.string("notes"),
                    minBuild = r.longOr("min_build", 0),
                    notesPath = r.stringOrNull("notes_path"),
                    compression = r.stringOrNull("compression"),
                    unpackedSize = r.longOr("unpacked_size", 0),
                    unpackedSha256 = r.stringOr("unpacked_sha256", ""),
                )
            }
            return Feed(o.string("feed"), serial, o.string("device_id"), o.string("variant"), expires, releases)
        }

        /** The ISO-8601 instant at [key] (such as `2026-03-15T00:00:00Z`), kept as its text. */
        @Throws(JsonException::class)
        fun time(o: Fields, key: String, where: String): String {
            val s = o.string(key)
            try {
                Instant.parse(s)
            } catch (e: DateTimeParseException) {
                throw JsonException("$where: \"$key\" must be an ISO-8601 time")
            }
            return s
        }
    }
}
