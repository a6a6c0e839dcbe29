package com.dorlarex.updater

import com.dorlarex.stubs.UpdateServer
import com.dorlarex.updater.core.Channel
import com.dorlarex.updater.core.Fetch
import com.dorlarex.updater.core.Floors
import com.dorlarex.updater.core.Json
import com.dorlarex.updater.core.Version
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckTest {
    private val server = UpdateServer("dx1", "std").start()

    @After
    fun stop() = server.close()

    /** Updates over a device whose engine reported [version] on a development channel pinning [key]. */
    private fun device(key: String = server.rootPem, floors: Floors = Floors()): Updates {
        val app = RuntimeEnvironment.getApplication()
        val version = Version("1.0", 2026010101, "base", "dorlarex", "dx1", "std", "dev")
        val channel = Channel(server.url, listOf("dev-main"), "dev-main", dev = true, key = key)
        val status = linkedMapOf(
            "state" to "idle", "installed" to version.map(), "channel" to channel.map(),
            "floors" to floors.map(), "has_spare" to false,
        )
        // Written to the device-protected files where the engine writes its status; Updates reads
        // it there.
        File(app.createDeviceProtectedStorageContext().filesDir, "status.json").writeText(Json.write(status))
        return Updates(app)
    }

    @Test
    fun checkOffersNewestAllowedReleaseAndKeepsIt() {
        server.publish("dev-main", "1.1", 2026020101, "one".toByteArray())
        val allowed = server.publish("dev-main", "1.2", 2026030101, "two".toByteArray())
        // Newer than 1.2 but of kind system, while the status reports no spare, and it is not the
        // one offered.
        server.publish("dev-main", "2.0", 2026040101, "image".toByteArray(), kind = "system", unpacked = ByteArray(8))
        // The newest build of all, but built on base-b rather than the installed base, and it is
        // not offered either.
        server.publish("dev-main", "1.9", 2026050101, "other".toByteArray(), base = "base-b")
        val updates = device()
        assertEquals(allowed, updates.check())
        // offered() must hand back the same release that check() just returned.
        assertEquals(allowed, updates.offered())
    }

    @Test
    fun refusalsReachThePageAsTrustSaysThem() {
        server.publish("dev-main", "1.1", 2026020101, "one".toByteArray())
        // A freshly made key that did not sign the server's key list, pinned as the channel key.
        val stranger = UpdateServer.pem(UpdateServer.newKey().public)
        assertEquals("The key list is not signed by a key this device trusts",
            assertThrows(Fetch.Failed::class.java) { device(key = stranger).check() }.message)
        assertEquals("The update list is older than the last one this device accepted",
            assertThrows(Fetch.Failed::class.java) {
                // A feed floor of 2 for this feed's path is above the serial the server signs
                // with, so the list counts as older than one already accepted.
                device(floors = Floors(feeds = mapOf("dev/dx1/std/dev-main" to 2))).check()
            }.message)
    }
}
