/*
 * Holds EC public keys keyed by the SHA-256 hex of their encoded form and checks SHA256withECDSA
 * signatures against them. signer tries each key in map order and returns the first fingerprint
 * that verifies, while open looks up only the key the envelope names and throws SecurityException
 * if it is unknown or fails.
 */
package com.dorlarex.updater.core

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A set of ECDSA update keys, addressed by fingerprint.
 */
class Verifier(keys: List<PublicKey>) {
    /**
     * associateBy keeps the last key per fingerprint, so identical keys collapse to one entry.
     */
    private val byFingerprint: Map<String, PublicKey> =
        keys.associateBy(::fingerprint)

    val fingerprints get() = byFingerprint.keys

    /** The fingerprint of the key that actually verifies. */
    fun signer(bytes: ByteArray, signature: ByteArray): String? =
        byFingerprint.entries.firstOrNull { verify(it.value, bytes, signature) }?.key

    fun verifies(bytes: ByteArray, signature: ByteArray) =
        signer(bytes, signature) != null

    /** Open the envelope with the key it names. */
    fun open(e: Envelope): String {
        val key = byFingerprint[e.key]
            ?: throw SecurityException("signed by a key this device does not trust")
        if (!verify(key, e.signed, e.sig)) {
            throw SecurityException("the signature does not verify")
        }
        return e.key
    }

    companion object {
        fun fingerprint(k: PublicKey) = Bytes.sha256Hex(k.encoded)

        private fun verify(k: PublicKey, bytes: ByteArray, signature: ByteArray) =
            try {
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(k)
                    update(bytes)
                }.verify(signature)
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                false
            }

        /** Accepts an SPKI DER blob or a PEM-encoded public key. */
        fun publicKey(data: ByteArray): PublicKey {
            // ISO_8859_1 maps each byte to one char, so binary DER passes the marker check without
            // decoding errors.
            val text = String(data, Charsets.ISO_8859_1)
            val der = if (text.contains("-----BEGIN PUBLIC KEY-----")) {
                // The MIME decoder skips the line breaks inside a PEM body.
                Base64.getMimeDecoder().decode(
                    text.substringAfter("-----BEGIN PUBLIC KEY-----")
                        .substringBefore("-----END PUBLIC KEY-----"),
                )
            } else {
                data
            }
            return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        }
    }
}
