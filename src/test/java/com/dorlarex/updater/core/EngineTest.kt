package com.dorlarex.updater.core

import com.dorlarex.stubs.UpdateServer
import com.dorlarex.updater.core.Engine.After
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The engine wired as EngineMain.run wires it, over a folder root, a super file and the guard stand-in. */
class EngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Used only to sign keys, feeds and payloads; start() is never called on it.
     */
    private val server = UpdateServer("dx1", "std")
    private lateinit var root: File
    private lateinit var guardDir: File
    private lateinit var swap: SystemSwap
    private lateinit var engine: Engine

    @Before fun setUp() {
        root = tmp.newFolder("root")
        guardDir = File(tmp.root, "guard")
        // The root starts as installed 1.0, build 100, with A reading "old"; undos are checked
        // against these.
        put(Version.PATH, version("1.0", 100))
        put(A, "old")
        // The swap reads the super image built by lay() and keeps its own files in a separate meta
        // folder.
        swap = SystemSwap(lay().path, tmp.newFolder("meta"))
        engine = engine()
    }

    /**
     * setWritable is the hook Engine calls when it makes the system writable or read-only again;
     * tests can make it throw to cut an install short.
     */
    private fun engine(setWritable: (Boolean) -> Unit = {}) = Engine(
        ops = DirFsOps(root, "/system", runSync = {}, setMeta = { _, _, _, _, _ -> }),
        state = File(tmp.root, "state").apply { mkdirs() },
        guard = ScriptGuard(listOf("sh", GUARD), mapOf("DORLAREX_GUARD_DIR" to guardDir.path)),
        roots = listOf(Verifier.publicKey(server.rootPem.toByteArray())),
        channel = Channel("http://127.0.0.1", listOf(FEED), FEED, dev = true, key = server.rootPem),
        now = { Instant.now().truncatedTo(ChronoUnit.SECONDS).toString() },
        setWritable = setWritable,
        freeBytes = { 1L shl 30 },
        swap = swap,
        archivePublicKey = null,
        metaFree = { 1L shl 30 },
    )

    // -- The jobs.

    @Test fun aPatchWaitsForARestartAndAHealthyStartConfirmsIt() {
        // A patch to 2.0 switches the files at once, then waits in state restart for a start into
        // it.
        install(publishPatch())
        assertEquals("restart", status()["state"])
        assertEquals("2.0", pending()?.get("name"))
        assertEquals("new", read(A))
        // Not started into it yet: the boot leaves it waiting.
        assertEquals(After.NONE, engine.boot({ true }, false).after)
        assertEquals("restart", status()["state"])
        start()
        // The development hold keeps a healthy start waiting.
        engine.boot({ true }, true)
        assertEquals("confirming", status()["state"])
        val verdict = engine.boot({ true }, false)
        assertEquals(After.NONE, verdict.after)
        // The verdict carries the packages named in the bundle's compile list.
        assertEquals(listOf("com.example.app"), verdict.compile)
        assertEquals("idle", status()["state"])
        assertNull(pending())
        assertEquals(listOf("installed", "2.0", "1.0"), last().let { listOf(it["result"], it["name"], it["from_name"]) })
        assertEquals("2.0", engine.version()?.name)
        // After confirming, the rollback copy under /system/.dorlarex is gone.
        assertFalse(File(root, "system/.dorlarex/rollback").exists())
    }

    @Test fun anUnhealthyStartUndoesThePatchUntilAcknowledged() {
        install(publishPatch())
        start()
        // An unhealthy start asks for a restart and restores 1.0, with reason unhealthy.
        assertEquals(After.RESTART, engine.boot({ false }, false).after)
        assertUndone("undone", "unhealthy")
        engine.acknowledge()
        // rolled_back stays in the status until acknowledge clears it.
        assertNull(status()["rolled_back"])
    }

    @Test fun aSystemImageLandsInTheSpareAndSwapsNamesAndAnUndoRestoresTheTable() {
        val image = Random(1).nextBytes(16 * 512)
        // The image is compressed with zstd for the payload, while unpacked gives the server its
        // raw 8,192 bytes, exactly the 16 sectors of the spare.
        install(server.publish(FEED, "3.0", 300, zstd(image), kind = "system", unpacked = image))
        val spare = ByteArray(image.size)
        // The spare, system_x, starts at sector 80, so its bytes begin at 80 × 512 in the super
        // file.
        RandomAccessFile(File(tmp.root, "super"), "r").use { it.seek(80 * 512L); it.readFully(spare) }
        assertArrayEquals(image, spare)
        // After install, system_a's first extent points at the spare's sector 80; the undo below
        // puts it back at 64.
        assertEquals(80L, swap.table().partition("system_a")!!.extents[0].start)
        assertEquals("restart", status()["state"])
        start()
        assertEquals(After.RESTART, engine.boot({ false }, false).after)
        assertEquals(64L, swap.table().partition("system_a")!!.extents[0].start)
        assertEquals("undone", last()["result"])
    }

    @Test fun aStagedInstallJoinsItsChunks() {
        val zip = bundle()
        server.publish(FEED, "2.0", 200, zip)
        // Splits the bundle into 256-byte chunks named as Staging names them, so the engine must
        // join several chunks in order.
        val chunks = zip.toList().chunked(256).mapIndexed { i, c -> Staging.chunkName(i) to source(c.toByteArray()) }.toMap()
        engine.install(source(server.keys()), source(server.feed(FEED))) { r ->
            Staging.payload(r, { chunks[it] ?: Engine.Source(-1) { throw FileNotFoundException(it) } }, 256)
        }
        assertEquals("restart", status()["state"])
        assertEquals("new", read(A))
    }

    @Test fun observeRaisesTheFloorsTheStatusPublishes() {
        server.signKeys(serial = 3)
        server.signFeed(FEED, serial = 5)
        // observe only reads the signed lists and records their serials as floors; nothing is
        // installed.
        engine.observe(source(server.keys()), source(server.feed(FEED)))
        @Suppress("UNCHECKED_CAST")
        val floors = Floors.of(status()["floors"] as Map<String, Any>)
        // The key-list serial 3 and the feed serial 5, the latter under the feed's
        // dev/device/variant/feed path.
        assertEquals(Floors(3, mapOf("dev/dx1/std/$FEED" to 5L)), floors)
    }

    // -- The rules.

    @Test fun refusalsSayWhatIsWrong() {
        fun refused(f: () -> Unit) = assertThrows(Refused::class.java, f).message
        val keys = source(server.keys())
        assertEquals("There is no update to install",
            refused { engine.install(keys, source(server.signFeed(FEED)), source(ByteArray(1))) })
        val zip = bundle()
        val r = server.publish(FEED, "2.0", 200, zip)
        // Keeps the feed as signed now; signing again below makes this copy the older one.
        val older = server.feed(FEED)
        server.signFeed(FEED)
        // One changed first byte keeps the size but not the hash; one extra byte changes the size.
        val flipped = zip.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertEquals("The update is damaged", refused { install(r, flipped) })
        assertEquals("The update has the wrong size", refused { install(r, zip + 0) })
        assertEquals("The update list is older than the last one this device accepted",
            refused { engine.install(keys, source(older), source(zip)) })
        // None of the refusals may touch the root or add history.
        assertEquals("old", read(A))
        assertNull(engine.history().lastOrNull())
        install(r)
        // A second install while one waits for a restart is refused.
        assertEquals("An update is already waiting for a restart", refused { install(r) })
    }

    @Test fun anInstallCutShortIsUndoneAtTheNextBoot() {
        val r = publishPatch()
        // The run dies once the files are switched, before it has recorded the install as done.
        assertThrows(IOException::class.java) {
            // The hook throws when called with false, that is when the engine makes the system
            // read-only again after switching the files.
            install(r, on = engine { if (!it) throw IOException("power cut") })
        }
        // The state was never moved to restart, so the status still reads idle until boot finds
        // the half-done install.
        assertEquals("idle", status()["state"])
        assertEquals(After.RESTART, engine.boot({ true }, false).after)
        assertUndone("interrupted", "interrupted")
    }

    @Test fun theGuardGivingUpOnItsOwnIsUndoneAtBoot() {
        install(publishPatch())
        // Four guard boot steps with no confirming boot in between; at the next boot the engine
        // finds that the guard gave up and undoes the install with reason starts.
        repeat(4) { start() }
        engine.boot({ true }, false)
        assertUndone("undone", "starts")
    }

    // -- Helpers.

    private fun assertUndone(result: String, reason: String) {
        assertEquals("old", read(A))
        assertFalse(File(root, "system/etc/new").exists())
        assertEquals("1.0", engine.version()?.name)
        assertEquals("idle", status()["state"])
        assertEquals(result, last()["result"])
        // Only name and reason are compared, since other rolled_back fields such as a time vary.
        assertEquals(mapOf("name" to "2.0", "reason" to reason),
            (status()["rolled_back"] as Map<*, *>).filterKeys { it == "name" || it == "reason" })
    }

    private fun status() = engine.status()
    private fun pending() = status()["pending"] as? Map<*, *>
    private fun last() = engine.history().last()
    private fun read(path: String) = File(root, path).readText()
    private fun put(path: String, text: String) = File(root, path).apply { parentFile.mkdirs() }.writeText(text)
    /**
     * The size is the array's length and each open returns a new stream over the same bytes.
     */
    private fun source(b: ByteArray) = Engine.Source(b.size.toLong()) { b.inputStream() }

    /**
     * Pass on to run the same install through an engine wired differently.
     */
    private fun install(r: Release, payload: ByteArray = server.payload(r), on: Engine = engine) =
        on.install(source(server.keys()), source(server.feed(FEED)), source(payload))

    private fun publishPatch() = server.publish(FEED, "2.0", 200, bundle())

    /** A patch to build 200: A replaced, the version file replaced, a file added in a new folder. */
    private fun bundle(): ByteArray {
        // The version file is replaced through the bundle, so a confirmed install reports 2.0 and
        // an undo must restore 1.0.
        val files = listOf(A to "new", Version.PATH to version("2.0", 200), "/system/etc/new/B.txt" to "b")
        val doc = mapOf(
            "schema" to 1L, "kind" to "patch", "build" to 200L, "base" to "base",
            "files" to files.map { (path, text) ->
                mapOf("path" to path, "op" to "replace", "mode" to "0644", "uid" to 0L, "gid" to 0L,
                    "label" to "u:object_r:system_file:s0", "sha256" to Bytes.sha256Hex(text.toByteArray()),
                    "size" to text.length.toLong())
            },
            "compile" to listOf("com.example.app"),
        )
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("bundle.json"))
            z.write(Json.write(doc).toByteArray())
            // Entry files/i holds the contents of the i-th file listed in bundle.json.
            files.forEachIndexed { i, (_, text) -> z.putNextEntry(ZipEntry("files/$i")); z.write(text.toByteArray()) }
        }
        return out.toByteArray()
    }

    /** `super`: geometry, then system_a at sector 64 and the spare system_x at sector 80, 16 sectors each. */
    private fun lay(): File = tmp.newFile("super").also { f ->
        RandomAccessFile(f, "rw").use { d ->
            d.setLength(96 * 512L)
            // The first 52 bytes are filled, then their SHA-256 is written over the 32 zero bytes
            // at offset 8.
            val g = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x616c4467).putInt(52).put(ByteArray(32)).putInt(4096).putInt(2).putInt(4096).array()
            System.arraycopy(Bytes.sha256(g.copyOf(52)), 0, g, 8, 32)
            d.seek(4096)
            // The same block is written twice in a row, at 4096 and at 8192.
            d.write(g)
            d.write(g)
            // Each partition gets one 16-sector extent starting at the given sector.
            fun part(name: String, at: Long) = LpPartition(name, 0, 0, listOf(LpExtent(16, 0, at, 0)))
            // Writes the table into slot 0 using the geometry just written; the one block device
            // spans the whole 96 × 512-byte file.
            LpIo.writeSlot(d, LpIo.readGeometry(d), 0, LpTable(10, 0, 0,
                listOf(part("system_a", 64), part("system_x", 80)), listOf(LpGroup("default", 0, 0)),
                listOf(LpBlockDevice(64, 0, 0, 96 * 512L, "super", 0))))
        }
    }

    private fun zstd(b: ByteArray): ByteArray {
        val f = tmp.newFile().apply { writeBytes(b) }
        // Needs the zstd command on the PATH; -f overwrites any earlier output.
        ProcessBuilder("zstd", "-q", "-f", f.path, "-o", "${f.path}.zst").inheritIO().start().waitFor()
        return File("${f.path}.zst").readBytes()
    }

    /** A start of the device: the guard's own boot step. */
    private fun start() {
        // Runs the guard stub's boot step with the same guard folder the engine's ScriptGuard
        // uses, so both see the same state.
        ProcessBuilder("sh", GUARD, "boot").apply { environment()["DORLAREX_GUARD_DIR"] = guardDir.path }
            .inheritIO().start().waitFor()
    }

    /**
     * Version file JSON; only name and build vary between the versions these tests use.
     */
    private fun version(name: String, build: Long) =
        """{"schema":2,"name":"$name","build":$build,"base":"base","device":"dx","device_id":"dx1",""" +
            """"variant":"std","channel_family":"dr"}"""

    companion object {
        const val FEED = "dr-stable"
        const val A = "/system/app/A.txt"
        val GUARD: String = File("stubs/dorlarex-bootguard.sh").absolutePath
    }
}
