/*
 * Parses and checks a JSON list of release keys, then gives a verifier over the active ones. parse
 * checks schema, kind, serial and times first. It then decodes each release key from base64 into a
 * public key and computes the key's fingerprint. After all keys are built, it checks the list as a
 * whole. Every rejection is thrown as JsonException. feedVerifier builds its Verifier from the
 * active keys only.
 */
package com.dorlarex.updater.core

import java.security.NoSuchAlgorithmException
import java.util.Base64

/**
 * The list of release keys.
 */
data class KeyDoc(
    val serial: Long,
    val issued: String,
    val expires: String?,
    val active: List<ReleaseKey>,
    val retired: Set<String>,
) {
    /** A verifier over the active release keys. */
    @Throws(NoSuchAlgorithmException::class)
    fun feedVerifier(): Verifier = Verifier(active.map { it.key })

    companion object {
        const val SCHEMA = 1L
        // Ids are 1 to 40 characters from lowercase letters, digits, dot, underscore and hyphen,
        // and must start with a letter or digit, so "k1" passes and "-k1" fails.
        private val ID = "[a-z0-9][a-z0-9._-]{0,39}".toRegex()

        @Throws(JsonException::class, NoSuchAlgorithmException::class)
        fun parse(bytes: ByteArray): KeyDoc {
            // The bytes are decoded as UTF-8 text before parsing, and "key list" labels the
            // errors.
            val o = Fields.of(Json.parse(bytes.decodeToString()), "key list")
            // Only schema 1 is accepted, and this is checked before any other field is read.
            if (o.long("schema") != SCHEMA) {
                throw JsonException("key list: schema ${o.long("schema")} is not understood")
            }
            if (o.string("kind") != "keys") {
                throw JsonException("key list: kind must be keys")
            }
            val serial = o.long("serial")
            if (serial < 1) throw JsonException("key list: serial must be 1 or more")
            val issued = Feed.time(o, "issued", "key list")
            // An absent expires gives null, but one that is present must parse as a time.
            val expires = if (o.has("expires")) Feed.time(o, "expires", "key list") else null

            // Retired is optional, and each entry must be a SHA-256 hex string. Repeated entries
            // collapse in the set.
            val retired = o.listOr("retired")
                .map { (it as? String)?.takeIf(Bytes::isSha256Hex) ?: throw JsonException("key list: a retired entry is not a fingerprint") }
                .toSet()

            val active = o.list("release_keys").mapIndexed { i, raw ->
                val k = Fields.of(raw, "release key $i")
                val kid = k.string("id").also { if (!ID.matches(it)) throw JsonException("release key $i: bad id") }
                val der = try {
                    Base64.getDecoder().decode(k.string("key"))
                } catch (e: IllegalArgumentException) {
                    throw JsonException("release key $i: key is not base64")
                }
                // Any exception from Verifier.publicKey becomes a JsonException, so callers see
                // only one error type.
                val key = try {
                    Verifier.publicKey(der)
                } catch (e: Exception) {
                    throw JsonException("release key $i: not an EC public key")
                }
                val fp = Verifier.fingerprint(key)
                // An optional fingerprint must equal the computed one exactly, so it is compared
                // as a string and case matters.
                k.stringOrNull("fingerprint")?.let {
                    if (it != fp) throw JsonException("release key $i: fingerprint does not match the key")
                }
                ReleaseKey(kid, fp, key)
            }

            // The set size exposes duplicates, so three keys where two share a fingerprint give 2
            // ≠ 3.
            if (active.map { it.fingerprint }.toSet().size != active.size) throw JsonException("key list: a key is listed twice")
            if (active.map { it.id }.toSet().size != active.size) throw JsonException("key list: a key is listed twice")
            if (active.any { it.fingerprint in retired }) throw JsonException("key list: a key is both active and retired")
            // An empty release_keys list passes the checks above and is rejected only here.
            if (active.isEmpty()) throw JsonException("key list: no active release key")
            return KeyDoc(serial, issued, expires, active, retired)
        }
    }
}
