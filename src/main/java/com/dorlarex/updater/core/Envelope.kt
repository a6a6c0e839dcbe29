package com.dorlarex.updater.core

import java.util.Base64

/**
 * A signed document: the [signed] bytes, their SHA256withECDSA signature [sig], and [key], the
 * fingerprint ([Verifier.fingerprint]) of the key that signed them. [Verifier.open] checks it.
 */
class Envelope(val key: String, val signed: ByteArray, val sig: ByteArray) {
    companion object {
        /** Reads `{"key": fingerprint, "signed": base64, "sig": base64}` and nothing else. */
        @Throws(JsonException::class)
        fun parse(bytes: ByteArray): Envelope {
            val o = Fields.of(Json.parse(bytes.decodeToString()), "envelope")
            o.only("key", "signed", "sig")
            return Envelope(o.string("key"), base64(o, "signed"), base64(o, "sig"))
        }

        private fun base64(o: Fields, k: String): ByteArray = try {
            Base64.getDecoder().decode(o.string(k))
        } catch (e: IllegalArgumentException) {
            throw JsonException("envelope: \"$k\" is not base64")
        }
    }
}
