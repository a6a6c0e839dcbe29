package com.dorlarex.updater.core

/**
 * The device's own statement about what it is, read from
 * `/system/etc/dorlarex/version.json`.
 *
 * Two schemas exist and both are still read. A v1 file has no update
 * identity (device id, variant and channel family).
 */
data class Version(
    val name: String,
    val build: Long,
    val base: String,
    val device: String,
    val deviceId: String? = null,
    val variant: String? = null,
    val channelFamily: String? = null,
) {
    /**
     * v2 only when all three identity fields are present.
     */
    val v2 get() = deviceId != null && variant != null && channelFamily != null

    /** What is installed on this device. */
    fun installed(hasSpare: Boolean = false) =
        Installed(build = build, device = device, base = base, hasSpare = hasSpare)

    fun map(): Map<String, Any?> = buildMap {
        // The schema is written only for v2. parse reads a missing schema as 1, so a v1 map reads
        // back as v1.
        if (v2) put("schema", SCHEMA)
        put("name", name)
        put("build", build)
        put("base", base)
        put("device", device)
        if (v2) {
            put("device_id", deviceId)
            put("variant", variant)
            put("channel_family", channelFamily)
        }
    }

    companion object {
        const val PATH = "/system/etc/dorlarex/version.json"
        const val SCHEMA = 2L

        // The accepted shape of device ids, variants and channel families.
        val ID = Regex("[a-z0-9][a-z0-9-]{0,31}")

        fun parse(text: String): Version {
            val o = Fields.of(Json.parse(text), "version")
            val name = o.string("name")
            val build = o.long("build")
            val base = o.string("base")
            val device = o.string("device")
            // Schema below 2, or absent, returns without identity, even if the identity fields are
            // present.
            if (o.longOr("schema", 1L) < SCHEMA) return Version(name, build, base, device)
            val deviceId = o.string("device_id")
            val variant = o.string("variant")
            val channelFamily = o.string("channel_family")
            for ((field, value) in listOf(
                "device_id" to deviceId,
                "variant" to variant,
                "channel_family" to channelFamily,
            )) {
                // Identity fields must be 1 to 32 chars of lowercase letters, digits or hyphens,
                // not starting with a hyphen. For example, "pro-2" passes and "-pro" fails. The
                // error names the field but not the value.
                if (!ID.matches(value)) throw JsonException("version: bad $field")
            }
            return Version(name, build, base, device, deviceId, variant, channelFamily)
        }
    }
}
