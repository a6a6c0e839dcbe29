/*
 * Drives PatchApplier through a DirFsOps whose /system paths land in the system folder of a
 * temporary directory. It applies a bundle that replaces one file, adds one in new folders and
 * deletes one. The tests check the resulting tree and the recorded metadata and sync calls, then
 * undo, commit, and resuming a run that failed partway. Each test builds a fresh tree from
 * original and compares the outcome with applied or original through tree.
 */
package com.dorlarex.updater.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PatchApplierTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Folders end in '/' and map to empty text. Applying the bundle changes Old.apk's text,
     * removes gone.conf and creates priv-app/New/ holding New.apk.
     */
    private val original = mapOf("app/" to "", "app/Old.apk" to "old", "etc/" to "", "etc/gone.conf" to "gone")
    private val applied = mapOf(
        "app/" to "", "app/Old.apk" to "new", "etc/" to "",
        "priv-app/" to "", "priv-app/New/" to "", "priv-app/New/New.apk" to "apk",
    )
    /**
     * The metadata callback fills metas with each entry's name and decimal mode, and the sync
     * callback counts into syncs, so the tests can see that both were called.
     */
    private val metas = mutableListOf<String>()
    private var syncs = 0

    private fun root() = tmp.newFolder().also { r ->
        original.forEach { (p, text) -> File(r, "system/$p").run { if (p.endsWith("/")) mkdirs() else writeText(text) } }
    }

    /**
     * The metadata lambda ignores its last three arguments and records only the name and the mode.
     */
    private fun ops(root: File) = DirFsOps(root, "/system", runSync = { syncs++ }) { f, mode, _, _, _ -> metas += "${f.name} $mode" }

    /** The tree below system/: folders end in '/', files map to their text. */
    private fun tree(root: File, own: Boolean = true): Map<String, String> {
        val system = File(root, "system")
        // Skips the system folder itself. With own = false, entries whose path starts with
        // .dorlarex are dropped, so the default form also asserts that no such entries are left
        // behind.
        return system.walk().filter { it != system }
            .associate { f -> f.relativeTo(system).path.let { if (f.isDirectory) "$it/" else it } to (if (f.isFile) f.readText() else "") }
            .filterKeys { own || !it.startsWith(".dorlarex") }
    }

    /** A patch bundle zip in PatchBundle's format: replace Old.apk, add New.apk in new folders, delete gone.conf. */
    private fun bundle(): PatchBundle {
        val files = listOf("/system/app/Old.apk" to "new", "/system/priv-app/New/New.apk" to "apk")
        // Entry 0 is a replace and entry 1 an add, and their sha256 and size come from the text.
        // The delete entry carries no content fields. Each body is stored under files/ by its
        // index.
        val entries = files.mapIndexed { i, (path, text) ->
            """{"path":"$path","op":"${if (i == 0) "replace" else "add"}","mode":"0644","uid":0,"gid":0,""" +
                """"label":"u:object_r:system_file:s0","sha256":"${Bytes.sha256Hex(text.toByteArray())}","size":${text.length}}"""
        } + """{"path":"/system/etc/gone.conf","op":"delete"}"""
        val zip = tmp.newFile()
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("bundle.json"))
            z.write("""{"schema":1,"kind":"patch","build":7,"base":"v1","files":[${entries.joinToString(",")}]}""".toByteArray())
            files.forEachIndexed { i, (_, text) -> z.putNextEntry(ZipEntry("files/$i")); z.write(text.toByteArray()) }
        }
        return PatchBundle.open(zip)
    }

    @Test fun appliesAndUndoesBackToTheOriginalFilesAndFolders() {
        val root = root()
        val patch = PatchApplier(ops(root))
        bundle().use { patch.apply(it) }
        assertEquals(PatchApplier.State.DONE, patch.state())
        assertEquals(applied, tree(root, own = false))
        // 420 and 493 are decimal forms of octal 0644 and 0755. The added file gets its mode under
        // a .dorlarex-new name, and the created folder New gets 0755.
        assertTrue("New.apk.dorlarex-new 420" in metas && "New 493" in metas && syncs > 0)
        patch.undo()
        assertEquals(PatchApplier.State.NONE, patch.state())
        assertEquals(original, tree(root))
    }

    @Test fun commitKeepsTheNewFilesAndDropsTheSaves() {
        val root = root()
        val patch = PatchApplier(ops(root))
        bundle().use { patch.apply(it) }
        patch.commit()
        assertEquals(PatchApplier.State.NONE, patch.state())
        assertEquals(applied, tree(root))
    }

    @Test fun resumesAfterACutWhileStagingOrSwitching() {
        // Each pass runs the same check, once failing at the second write and once at the second
        // rename.
        for (cut in listOf("write", "rename")) {
            val root = root()
            val ops = ops(root)
            var calls = 0
            // Fails the second write or rename, as a power cut would stop the run there.
            val cutting = object : FsOps by ops {
                override fun write(path: String, data: InputStream) =
                    if (cut == "write" && ++calls == 2) throw IOException("cut") else ops.write(path, data)
                override fun rename(from: String, to: String) =
                    if (cut == "rename" && ++calls == 2) throw IOException("cut") else ops.rename(from, to)
            }
            bundle().use { b ->
                assertTrue(runCatching { PatchApplier(cutting).apply(b) }.isFailure)
                // A fresh applier over the same folder finishes the run from what the failed one
                // left on disk, so the progress it needs cannot live only in the first object.
                PatchApplier(ops).resume(b)
            }
            assertEquals(cut, applied, tree(root, own = false))
            PatchApplier(ops).undo()
            assertEquals(cut, original, tree(root))
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun pathsStayInsideTop() {
        // The '..' step would leave /system, so DirFsOps throws before touching the disk.
        ops(root()).exists("/system/../etc/passwd")
    }
}
