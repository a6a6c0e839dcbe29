/*
 * Feeds Trust.check key lists and update lists signed by UpdateServer. It asserts either the exact
 * Untrusted message or the accepted result, across signers, expiry, serial floors, device and
 * channel identity, and a key list baked into the image. The server's clock and the check's
 * millisecond time are the same instant, so every expiry is measured against one moment. The class
 * also covers Selector.pick, Channel.parse of a development descriptor, and the Json reader and
 * writer.
 */
package com.dorlarex.updater.core

import com.dorlarex.stubs.UpdateServer
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TrustTest {
    private val now = Instant.parse("2026-06-01T00:00:00Z")
    /**
     * The clock lambda returns the fixed instant, so issued, expires and release dates all derive
     * from it.
     */
    private val server = UpdateServer("dx1", "std") { now }
    private val version = Version("1.0", 2026010101, "base-a", "dorlarex", "dx1", "std", "dev")
    private val channel = Channel("http://127.0.0.1", listOf("dev-main", "dev-beta"), "dev-main", dev = true)
    /**
     * Captured at construction, before any test re-signs, so the default is the serial 1 list
     * signed by the root and naming releaseKey.
     */
    private val initialKeys = server.keys()
    /**
     * Publishing once signs dev-main at serial 1, and feed then returns those served bytes.
     */
    private val mainFeed = server.publish("dev-main", "1.1", 2026020101, byteArrayOf(1)).let { server.feed("dev-main") }

    /**
     * Every argument defaults to a passing case, so each refused call changes a single input. The
     * root public key is the only trusted anchor passed.
     */
    private fun check(
        keys: ByteArray = initialKeys,
        feed: ByteArray = mainFeed,
        floors: Floors = Floors(),
        expected: String? = null,
        baked: ByteArray? = null,
        v: Version = version,
    ) = Trust.check(keys, feed, listOf(server.root.public), v, channel, floors, now.toEpochMilli(), expected, baked)

    /**
     * Compares the whole message, so rewording a message in Trust breaks these tests.
     */
    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(Untrusted::class.java) { block() }.message)

    @Test
    fun signersTheDeviceDoesNotTrust() {
        val stranger = UpdateServer.newKey()
        refused("The key list cannot be read") { check(keys = "{}".toByteArray()) }
        refused("The key list is not signed by a key this device trusts") { check(keys = server.signKeys(signer = stranger)) }
        refused("The update list is not signed by a key this device trusts") {
            check(feed = server.signFeed("dev-main", signer = stranger))
        }
        // A list that rotates to a new release key and retires the old one refuses what the old key signs.
        val rotated = server.signKeys(serial = 2, active = listOf(stranger.public), retired = listOf(server.releaseKey.public))
        refused("The update list is not signed by a key this device trusts") { check(keys = rotated) }
    }

    @Test
    fun expiredOrOlderThanTheFloor() {
        // An expiry equal to now is already refused.
        refused("The key list has expired") { check(keys = server.signKeys(expires = now)) }
        refused("The update list has expired") { check(feed = server.signFeed("dev-main", expires = now)) }
        // Floors above the served serial 1 refuse. The update list's floor is keyed by the scope
        // that Floors.scope derives from the version, the feed name and the dev flag.
        refused("The key list is older than the last one this device accepted") { check(floors = Floors(keys = 2)) }
        val scope = Floors.scope(version, "dev-main", true)
        refused("The update list is older than the last one this device accepted") {
            check(floors = Floors(feeds = mapOf(scope to 2)))
        }
        // Equal serials pass, and the scope comes back for the floors.
        assertEquals(scope, check(floors = Floors(1, mapOf(scope to 1))).scope)
    }

    @Test
    fun listsForAnotherDeviceOrChannel() {
        refused("The update list is for another device") { check(feed = server.signFeed("dev-main", deviceId = "dx2")) }
        refused("The update list is for another device") { check(feed = server.signFeed("dev-main", variant = "lite")) }
        refused("The update list is for another channel") { check(feed = server.signFeed("prod-main")) }
        refused("The update list is for another channel") { check(expected = "dev-beta") }
        refused("The update channel does not belong to this device") { check(v = version.copy(channelFamily = "prod")) }
        refused("This device's version file has no update identity") { check(v = version.copy(variant = null)) }
    }

    @Test
    fun bakedKeyListWinsOnlyWithHigherSerial() {
        val next = UpdateServer.newKey()
        val feed = server.signFeed("dev-main", signer = next)
        val baked = server.signKeys(serial = 2, active = listOf(next.public))
        // The baked list's serial 2 beats the fetched serial 1, so its key verifies an update list
        // that releaseKey did not sign.
        assertEquals(2L, check(feed = feed, baked = baked).keyDoc.serial)
        // On an equal serial the fetched list is kept, which does not name the new key.
        refused("The update list is not signed by a key this device trusts") {
            check(feed = feed, baked = server.signKeys(serial = 1, active = listOf(next.public)))
        }
        // A baked list that fails does not hide a fetched one that verifies.
        assertEquals(1L, check(baked = server.signKeys(expires = now)).keyDoc.serial)
    }

    @Test
    fun selectorPicksNewestReachable() {
        // The helper sets only kind, build (also used as the name), base, min and zip. Every other
        // Release field is fixed.
        fun r(build: Long, kind: Kind = Kind.PATCH, base: String = "base-a", min: Long = 0, zip: String? = null) =
            Release(kind, "$build", build, base, "p", 1, "0".repeat(64), "", "", min, null, zip, 9, "")
        val feed = Feed("dev-main", 1, "dx1", "std", 0, listOf(
            r(3), r(5, base = "base-b"), r(4, Kind.SYSTEM, zip = "zstd"), r(6, min = 3), r(7, zip = "zstd"), r(8, Kind.MODULES),
        ))
        // Each listed release differs from 3 in one way: 5 has base-b, 4 and 7 carry a zip value,
        // 6 needs min 3, and 8 is MODULES. The asserts fix what pick returns for each installed
        // build and last flag, and null when none qualifies.
        assertEquals(3L, Selector.pick(Installed(2, "d", "base-a", false), feed)?.build)
        assertEquals(4L, Selector.pick(Installed(2, "d", "base-a", true), feed)?.build)
        assertEquals(6L, Selector.pick(Installed(3, "d", "base-a", false), feed)?.build)
        assertNull(Selector.pick(Installed(6, "d", "base-a", true), feed))
    }

    @Test
    fun developmentDescriptorMayLeaveOutTheKey() {
        val m = mapOf("schema" to Channel.SCHEMA, "url" to "http://127.0.0.1", "feeds" to listOf("dev-main"))
        // With dev = true a descriptor without a key still parses, and the third field comes out
        // as the only listed feed.
        assertEquals(Channel("http://127.0.0.1", listOf("dev-main"), "dev-main", dev = true), Channel.parse(m, dev = true))
    }

    @Test
    fun jsonValues() {
        // Key order survives parsing. Integers become Long, including Long.MIN_VALUE, while a
        // fraction or exponent gives Double.
        val m = Json.parse(""" {"b": 1, "a": -2.5, "c": 1E2, "d": [true, null, "x"], "e": -9223372036854775808} """) as Map<*, *>
        assertEquals(listOf("b", "a", "c", "d", "e"), m.keys.toList())
        assertEquals(listOf(1L, -2.5, 100.0, listOf(true, null, "x"), Long.MIN_VALUE), m.values.toList())
        // Unicode escapes decode to their characters, including a surrogate pair, and an escaped
        // slash decodes to '/'.
        assertEquals("é\n\"\\/\uD83D\uDE00", Json.parse(""""\u00e9\n\"\\\/\ud83d\ude00""""))
        val text = Json.write(linkedMapOf("z" to 1, "y" to listOf(2L, null, false, 0.5, "q\"\\\n\u0001é")))
        // The writer escapes quote, backslash, newline and U+0001 but writes é as is. The Int 1
        // reads back as 1L.
        assertEquals("""{"z":1,"y":[2,null,false,0.5,"q\"\\\n\u0001é"]}""", text)
        assertEquals(mapOf("z" to 1L, "y" to listOf(2L, null, false, 0.5, "q\"\\\n\u0001é")), Json.parse(text))
        // Each of these must throw JsonException: a trailing comma, missing separator, leading
        // zero, bare sign or dot, unknown escape, raw control character, partial literal, trailing
        // text, non-string key or unclosed string.
        for (bad in listOf("", "{\"a\":1,}", "[1 2]", "01", "1.", "-", "\"\\x\"", "\"\u0001\"", "tru", "{} x", "{1:2}", "[\"a"))
            assertThrows(bad, JsonException::class.java) { Json.parse(bad) }
    }
}
