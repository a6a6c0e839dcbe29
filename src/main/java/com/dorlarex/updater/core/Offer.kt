/*
 * Builds the reply map that describes an update check, and when a release is offered adds its
 * payload, notes and staging details. URLs from the channel are reported both in full and as
 * host-relative paths through hostPath. The release notes are carried as a byte-limited preview
 * produced by preview.
 */
package com.dorlarex.updater.core

import java.net.URL

object Offer {
    /**
     * The default byte limit for the notes preview.
     */
    const val PREVIEW_BYTES = 8192

    data class Preview(val text: String, val cut: Boolean)

    // Cuts the notes to at most max UTF-8 bytes without splitting a code point.
    fun preview(notes: String, max: Int = PREVIEW_BYTES): Preview {
        /**
         * Kotlin's toByteArray uses UTF-8 by default, so this is the encoded size; notes that fit
         * are returned unchanged with cut false.
         */
        val full = notes.toByteArray().size
        if (full <= max) {
            return Preview(notes, false)
        }

        var used = 0
        var i = 0
        while (i < notes.length) {
            val cp = notes.codePointAt(i)
            // UTF-8 byte count for this code point. For example, with max 5, "aé€" adds 1 and then
            // 2; the euro sign would need 3 more (6 > 5), so the preview is "aé" with cut true.
            val width =
                when {
                    cp < 0x80 -> 1
                    cp < 0x800 -> 2
                    cp < 0x10000 -> 3
                    else -> 4
                }
            if (used + width > max) {
                break
            }
            used += width
            // Advances by one or two chars so that a surrogate pair is never split.
            i += Character.charCount(cp)
        }

        return Preview(notes.substring(0, i), true)
    }

    fun hostPath(url: String): String = URL(url).path.trimStart('/')

    fun reply(
        channel: Channel,
        installed: Version,
        feed: Feed,
        offered: Release?,
    ): Map<String, Any?> {
        // linkedMapOf keeps insertion order, so keys appear in the reply in the order written
        // here; result is "up_to_date" when offered is null.
        val out =
            linkedMapOf<String, Any?>(
                "result" to if (offered == null) "up_to_date" else "offer",
                "feed" to feed.feed,
                "feed_serial" to feed.serial,
                "feed_url" to channel.feedUrl(installed, feed.feed),
                "feed_path" to hostPath(channel.feedUrl(installed, feed.feed)),
                "keys_url" to channel.keysUrl(),
                "keys_path" to hostPath(channel.keysUrl()),
                "installed_name" to installed.name,
                "installed_build" to installed.build,
            )
        if (offered != null) {
            val offer = preview(offered.notes)
            // The offer keys are appended after the base keys.
            out +=
                linkedMapOf<String, Any?>(
                    "kind" to offered.kind.word,
                    "name" to offered.name,
                    "build" to offered.build,
                    "payload_url" to channel.payloadUrl(installed, offered),
                    "payload_path" to hostPath(channel.payloadUrl(installed, offered)),
                    "size" to offered.size,
                    "sha256" to offered.sha256,
                    "notes_path" to offered.notesPath?.let {
                        // notes_path is null when the release has no notesPath; otherwise it is
                        // resolved under the installed version's feed folder.
                        hostPath(channel.feedDir(installed) + "/" + it)
                    },
                    "notes_preview" to offer.text,
                    "notes_cut" to offer.cut,
                    "staging_id" to Staging.id(offered),
                    "staging_dir" to "/data/local/tmp/dorlarex-staging/${Staging.id(offered)}",
                    "chunk_size" to Staging.CHUNK,
                    "chunks" to Staging.sizes(offered.size).size.toLong(),
                )
        }
        return out
    }
}
