package com.dorlarex.stubs

import com.dorlarex.updater.core.Bytes
import com.dorlarex.updater.core.Envelope
import com.dorlarex.updater.core.Feed
import com.dorlarex.updater.core.Json
import com.dorlarex.updater.core.Release
import com.dorlarex.updater.core.Verifier
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the DorlaRex update server and its release signing: a root key that signs the
 * key list, a release key that the key list names and that signs the update lists, and the files
 * of one channel laid out as [com.dorlarex.updater.core.Channel] addresses them:
 * `keys.json`, `{device_id}/{variant}/{feed}.json` and the payloads beside the update lists.
 * Every document is built and signed here from what is published; sizes and SHA-256 digests are
 * computed from the payload bytes served.
 *
 * API:
 * - `UpdateServer(deviceId, variant, now = { Instant.now() })`: a fresh root and release key;
 *   [keys] is already served (serial 1, signed by the root, naming [releaseKey]).
 * - [rootPem]: the root's public key as PEM, for `Channel.key` of a development channel.
 * - [publish] (feed, name, build, payload, kind, base, notes, minBuild, unpacked): adds a release,
 *   serves its payload and re-signs the feed's update list with the next serial; returns the
 *   [Release] as the list holds it.
 * - [signKeys] and [signFeed]: sign a key list or an update list with chosen fields and serve it.
 * - [keys], [feed] (name), [payload] (release): the bytes as served.
 * - [start] / [url] / [close]: HTTP on 127.0.0.1 at a free port; [url] has no trailing slash.
 * - [newKey], [pem]: a fresh P-256 key pair and a public key's PEM, for keys nobody trusts.
 */
class UpdateServer(
    val deviceId: String,
    val variant: String,
    private val now: () -> Instant = { Instant.now() },
) : Closeable {
    val root: KeyPair = newKey()
    val releaseKey: KeyPair = newKey()
    val rootPem: String get() = pem(root.public)

    private val files = ConcurrentHashMap<String, ByteArray>()
    private val releases = HashMap<String, MutableList<Map<String, Any?>>>()
    private val serials = HashMap<String, Long>()
    private var http: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${http!!.address.port}"

    init {
        signKeys()
    }

    private val dir get() = "$deviceId/$variant"

    fun keys(): ByteArray = files.getValue("keys.json")
    fun feed(name: String): ByteArray = files.getValue("$dir/$name.json")
    fun payload(r: Release): ByteArray = files.getValue("$dir/${r.payload}")

    /**
     * Adds a release to [feed] and re-signs its update list. A `system` release is served as the
     * given (zstd) [payload]; [unpacked] is the image it unpacks to.
     */
    fun publish(
        feed: String,
        name: String,
        build: Long,
        payload: ByteArray,
        kind: String = "patch",
        base: String = "base",
        notes: String = "DorlaRex $name",
        minBuild: Long = 0,
        unpacked: ByteArray? = null,
    ): Release {
        val path = "$build-$kind.bin"
        files["$dir/$path"] = payload
        val r = linkedMapOf<String, Any?>(
            "kind" to kind, "name" to name, "build" to build, "base" to base, "payload" to path,
            "size" to payload.size.toLong(), "sha256" to Bytes.sha256Hex(payload),
            "date" to now().atOffset(ZoneOffset.UTC).toLocalDate().toString(), "notes" to notes,
            "min_build" to minBuild,
        )
        if (kind == "system") r += mapOf("compression" to "zstd")
        if (unpacked != null) {
            r += mapOf("unpacked_size" to unpacked.size.toLong(), "unpacked_sha256" to Bytes.sha256Hex(unpacked))
        }
        releases.getOrPut(feed) { mutableListOf() } += r
        return Feed.parse(Envelope.parse(signFeed(feed)).signed).releases.last()
    }

    /** Signs and serves `keys.json`: [active] release keys, [retired] ones by fingerprint. */
    fun signKeys(
        serial: Long = 1,
        expires: Instant = now().plus(Duration.ofDays(365)),
        active: List<PublicKey> = listOf(releaseKey.public),
        retired: List<PublicKey> = emptyList(),
        signer: KeyPair = root,
    ): ByteArray {
        val doc = linkedMapOf(
            "schema" to 1L, "kind" to "keys", "serial" to serial,
            "issued" to now().toString(), "expires" to expires.toString(),
            "retired" to retired.map(Verifier::fingerprint),
            "release_keys" to active.mapIndexed { i, k ->
                linkedMapOf(
                    "id" to "release-$i",
                    "key" to Base64.getEncoder().encodeToString(k.encoded),
                    "fingerprint" to Verifier.fingerprint(k),
                )
            },
        )
        return sign(doc, signer).also { files["keys.json"] = it }
    }

    /**
     * Signs and serves the update list of [feed] from its published releases. The list is served
     * at this server's own device path, whatever [deviceId] and [variant] it names.
     */
    fun signFeed(
        feed: String,
        serial: Long = serials.getOrElse(feed) { 0 } + 1,
        expires: Instant = now().plus(Duration.ofDays(30)),
        deviceId: String = this.deviceId,
        variant: String = this.variant,
        signer: KeyPair = releaseKey,
    ): ByteArray {
        serials[feed] = serial
        val doc = linkedMapOf(
            "schema" to 1L, "kind" to "feed", "feed" to feed, "serial" to serial,
            "device_id" to deviceId, "variant" to variant, "expires" to expires.toString(),
            "releases" to releases[feed].orEmpty(),
        )
        return sign(doc, signer).also { files["$dir/$feed.json"] = it }
    }

    private fun sign(doc: Any, by: KeyPair): ByteArray {
        val bytes = Json.write(doc).toByteArray()
        val b64 = Base64.getEncoder()
        return Json.write(
            linkedMapOf(
                "key" to Verifier.fingerprint(by.public),
                "signed" to b64.encodeToString(bytes),
                "sig" to b64.encodeToString(signature(by.private, bytes)),
            ),
        ).toByteArray()
    }

    /** Serves the files over HTTP on 127.0.0.1; a `Range: bytes=N-` request gets the rest. */
    fun start(): UpdateServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { ex ->
            ex.use {
                val body = files[ex.requestURI.path.removePrefix("/")]
                if (body == null) {
                    ex.sendResponseHeaders(404, -1)
                    return@use
                }
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong().takeIf { it > 0 } ?: -1)
                ex.responseBody.write(body, from, body.size - from)
            }
        }
        server.start()
        http = server
        return this
    }

    override fun close() {
        http?.stop(0)
        http = null
    }

    companion object {
        fun newKey(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        fun pem(k: PublicKey): String =
            "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(k.encoded) +
                "\n-----END PUBLIC KEY-----\n"

        private fun signature(k: PrivateKey, bytes: ByteArray): ByteArray =
            Signature.getInstance("SHA256withECDSA").apply {
                initSign(k)
                update(bytes)
            }.sign()
    }
}
