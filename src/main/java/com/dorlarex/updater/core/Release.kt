package com.dorlarex.updater.core

/** A release offered by a feed. */
data class Release(
    val kind: Kind,
    val name: String,
    val build: Long,
    val base: String,
    val payload: String,
    val size: Long,
    val sha256: String,
    val date: String,
    val notes: String,
    val minBuild: Long = 0,       // anti-rollback floor; 0 = none
    val notesPath: String? = null,
    val compression: String? = null,
    val unpackedSize: Long = 0,
    val unpackedSha256: String = "",
) {

    /**
     * Whether this client can apply the release at all: a patch must be
     * uncompressed, a system release must be zstd-compressed with a known
     * unpacked size.
     */
    val supported: Boolean
        get() = when (kind) {
            // A patch must carry no compression at all; any named compression makes it
            // unsupported.
            Kind.PATCH -> compression == null
            // An unpacked size of 0 is the default and counts as unknown, so it is rejected.
            Kind.SYSTEM -> compression == "zstd" && unpackedSize > 0
            else -> false
        }
}
