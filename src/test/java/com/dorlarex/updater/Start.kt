package com.dorlarex.updater

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorlarex.stubs.UpdateServer
import com.dorlarex.updater.core.Channel
import com.dorlarex.updater.core.Floors
import com.dorlarex.updater.core.Json
import com.dorlarex.updater.core.Version
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): `mvn -q test -Dtest=Start -Dpress="Check for update,Download and
 * install,History,Release notes"`. MainActivity runs under Robolectric on a stand-in device whose
 * status.json is laid as the engine writes it, on a development channel pinned to the root key of
 * the update-server stand-in on 127.0.0.1. The buttons named in `press` are pressed in turn; after
 * each the work settles, the texts on screen are printed and a screenshot goes to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h720dp-xhdpi")
class Start {
    @Test
    fun start() {
        val server = UpdateServer(DEVICE.deviceId!!, DEVICE.variant!!).start()
        server.publish(FEED, "2.1", 2026040101, Random(7).nextBytes(1_200_000),
            notes = "# DorlaRex 2.1\n- Pages turn faster\n- Wi-Fi sign-in pages open again")
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        lay(ctx, status(server, "history" to listOf(mapOf("name" to "2.0", "result" to "installed",
            "at" to "2026-03-02T09:15:00Z", "from_name" to "1.9",
            "notes" to "# DorlaRex 2.0\n- A new System update screen\n- Notes for every update"))))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Work.listen {
            if (Work.phase == Phase.DOWNLOADING) println("  … ${act.main.heading.text}")
        }
        val root = act.window.decorView
        settle()
        println("== start")
        show(root, "start")
        val names = System.getProperty("press", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for ((i, name) in names.withIndex()) {
            println("== press \"$name\"")
            press(root, name)
            settle()
            show(root, "${i + 1}-" + name.lowercase().replace(' ', '-'))
        }
        server.close()
    }

    private fun show(root: View, name: String) {
        texts(root).forEach { println("  $it") }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target", "start-$name.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> ${png.path}")
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString().replace("\n", "\n  ")).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v.contentDescription != null -> listOf("[${v.contentDescription}]")
        else -> emptyList()
    }

    companion object {
        /** The stand-in device: what the engine reports as installed. */
        val DEVICE = Version("2.0", 2026030101, "base", "rex1", "rex1", "wifi", "dx")
        const val FEED = "dx-dev"

        /** The status map the engine publishes: idle, on [server]'s development channel. */
        fun status(server: UpdateServer, vararg more: Pair<String, Any?>): Map<String, Any?> =
            linkedMapOf("state" to "idle", "installed" to DEVICE.map(),
                "channel" to Channel(server.url, listOf(FEED), FEED, true, server.rootPem).map(),
                "floors" to Floors().map(), "has_spare" to false, "history" to emptyList<Any>()) + more

        /** Writes status.json where the engine does: the app's device-protected files. */
        fun lay(ctx: Context, status: Map<String, Any?>) =
            File(ctx.createDeviceProtectedStorageContext().filesDir.apply { mkdirs() }, "status.json")
                .writeText(Json.write(status))

        /** Lets the looper run until no check or download is under way. */
        fun settle() {
            val until = System.currentTimeMillis() + 60_000
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            } while ((Work.phase == Phase.CHECKING || Work.phase == Phase.DOWNLOADING) &&
                System.currentTimeMillis() < until)
        }

        /** Clicks the button labelled [name] that is on screen under [root]. */
        fun press(root: View, name: String) {
            fun find(v: View): View? = when {
                !v.isShown -> null
                v.isClickable && v.contentDescription == name -> v
                v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            (find(root) ?: error("No button \"$name\" on screen")).performClick()
        }
    }
}
