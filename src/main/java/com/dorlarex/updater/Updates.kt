package com.dorlarex.updater

import android.content.Context
import android.os.BatteryManager
import com.dorlarex.updater.core.Channel
import com.dorlarex.updater.core.Feed
import com.dorlarex.updater.core.Fetch
import com.dorlarex.updater.core.Floors
import com.dorlarex.updater.core.Json
import com.dorlarex.updater.core.Notice
import com.dorlarex.updater.core.Offer
import com.dorlarex.updater.core.Release
import com.dorlarex.updater.core.Selector
import com.dorlarex.updater.core.Trust
import com.dorlarex.updater.core.UpdateCheck
import com.dorlarex.updater.core.Verifier
import com.dorlarex.updater.core.Version
import java.io.File
import java.security.PublicKey
import java.util.UUID

/**
 * The seam between the screen and the updater: what is installed, what the server offers, and the
 * files the service reads.
 *
 * Everything is read through the **device-protected** store so the UI answers the same before and
 * after unlock.
 */
class Updates(context: Context) {

    private val store = context.applicationContext.createDeviceProtectedStorageContext()
    private val files = store.filesDir
    private val downloads = File(files, "updates")
    private val prefs = store.getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * May be null on devices without the service; enoughPower then treats power as sufficient.
     */
    private val battery: BatteryManager? = context.applicationContext.getSystemService(BatteryManager::class.java)

    init {
        // The request directory and the download directory, both in the device store.
        File(files, "requests").mkdirs()
        downloads.mkdirs()
    }

    /** The status the service last reported — or null when there is none to read. */
    fun status(): Map<String, Any?>? = try {
        // A missing file, a read or parse failure, or JSON that is not an object all give null.
        File(files, "status.json").takeIf { it.isFile }
            ?.let { Json.parse(it.readText()) as? Map<String, Any?> }
    } catch (_: Exception) {
        null
    }

    /**
     * Ask the service to do something by dropping a request file: written to a temp name, synced,
     * then renamed in, so the service never reads a half-written file. Returns the request id.
     */
    fun request(action: String, id: String = newId(), extra: Map<String, Any?> = emptyMap()): String {
        val requests = File(files, "requests")
        // The temp file sits beside the request directory, not in it, so the service never picks
        // up a half-written request; the rename then moves it within the same directory tree.
        val tmp = File(files, "request-$id.tmp")
        tmp.outputStream().use { out ->
            out.write(Json.write(linkedMapOf("id" to id, "action" to action) + extra).toByteArray())
            // Synced before the rename, so a crash cannot leave a renamed request with missing
            // bytes.
            out.fd.sync()
        }
        // Without the request directory nobody picks the request up — a failure, not a quiet
        // surrender that would leave the user waiting on a reply that was never coming.
        if (!requests.isDirectory || !tmp.renameTo(File(requests, "$id.json"))) {
            tmp.delete()
            throw Fetch.Failed("The update service is not running yet. Restart the device, then try again.")
        }
        return id
    }

    fun newId(): String = UUID.randomUUID().toString()

    val pendingFile get() = File(files, "pending.json")

    private fun map(status: Map<String, Any?>?, key: String) = status?.get(key) as? Map<String, Any?>

    /** The running version — source of truth is the service's report, else the baked file. */
    fun version(status: Map<String, Any?>? = status()): Version? {
        val installed = map(status, "installed")
        if (installed != null) {
            try {
                // Version.parse takes text, so the reported map is written back to JSON first; a
                // report it rejects falls through to the baked file.
                return Version.parse(Json.write(installed))
            } catch (_: Exception) {
            }
        }
        return try {
            Version.parse(File("$ETC/version.json").readText())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The update channel, in descending order of authority:
     *
     * 1. the **service's own report** in `status.json`;
     * 2. the **baked channel** file.
     */
    fun channel(status: Map<String, Any?>? = status()): Channel? =
        Channel.fromStatus(map(status, "channel")) ?: try {
            // Reached only when the status carries no usable channel; any read or parse failure
            // gives null.
            val text = File("$ETC/channel.json").readText()
            Channel.parse(Json.parse(text) as? Map<String, Any?>)
        } catch (_: Exception) {
            null
        }

    /** The trusted roots: the **baked** ones, or on a dev channel its pinned key. */
    private fun roots(channel: Channel): List<PublicKey> {
        // A dev channel trusts only its own pinned key; if that key cannot be parsed, the list is
        // empty and nothing verifies.
        if (channel.dev) {
            return listOfNotNull(
                channel.key?.let {
                    try {
                        Verifier.publicKey(it.toByteArray())
                    } catch (_: Exception) {
                        null
                    }
                }
            )
        }
        // Every baked root*.pem, in name order; one that cannot be read is skipped.
        return buildList {
            // listFiles returns null when the keys directory is missing, which gives an empty root
            // list.
            val baked = File("$ETC/keys").listFiles { f -> f.name.startsWith("root") && f.name.endsWith(".pem") }
            // Sorting by name keeps the root order the same from call to call.
            for (root in baked?.sortedBy { it.name }.orEmpty()) {
                try {
                    add(Verifier.publicKey(root.readBytes()))
                } catch (_: Exception) {
                }
            }
        }
    }

    /** The baked key set from the system image, or null on a dev channel or when it cannot be read. */
    private fun bakedKeys(channel: Channel): ByteArray? =
        if (channel.dev) null else try {
            File("$ETC/keys.json").readBytes()
        } catch (_: Exception) {
            null
        }

    /** Freshness floors from the service's status. */
    private fun floors(status: Map<String, Any?>?) = Floors.of(map(status, "floors"))

    /** The feed the channel picks, given the one the user saved — null without a channel. */
    fun feed(channel: Channel?): String? = channel?.pick(prefs.getString("feed", null))

    /**
     * Take a feed the user picked. Only one the channel lists is accepted, and picking the current
     * one changes nothing.
     */
    fun selectFeed(name: String) {
        val channel = channel() ?: return
        if (name !in channel.feeds || name == feed(channel)) return
        // Resetting checked_at to 0 makes the new feed look as if it was never checked.
        prefs.edit().putString("feed", name).putLong("checked_at", 0L).apply()
        // Anything fetched under the old feed is not evidence about the new one.
        for (cached in listOf("keys.json", "feed.json", "payload", "payload.part")) {
            File(downloads, cached).delete()
        }
    }

    /**
     * Check the channel's feed for a release to offer and keep both signed files on disk — but do
     * not download the payload. Returns the offer, or null when there is none.
     */
    fun check(): Release? {
        val status = status()
        val channel = channel(status) ?: throw Fetch.Failed("No update channel is set on this device")
        val installed = version(status) ?: throw Fetch.Failed("This device has no version file")
        val result = UpdateCheck(channel, roots(channel), bakedKeys(channel))
            .run(installed, hasSpare(status), feed(channel)!!, floors(status))
        downloads.mkdirs()
        // Keys go first, then the feed; each is written through a synced temp file and renamed in,
        // so kept() never reads a half-written file.
        put(File(downloads, "keys.json"), result.keysBytes)
        put(File(downloads, "feed.json"), result.feedBytes)
        // Only reached once the check has succeeded, since every failure above throws first.
        prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply()
        // With nothing on offer, any partial or complete payload on disk belongs to no release and
        // is removed.
        if (result.offer == null) {
            File(downloads, "payload").delete()
            File(downloads, "payload.part").delete()
        }
        // Tell the service a check ran. A request that cannot be sent must not undo a check that
        // has already succeeded.
        try {
            request("observe")
        } catch (_: Exception) {
        }
        return result.offer
    }

    /**
     * The kept feed and its offer, with **both** kept files verified against the trusted roots
     * now — or null when there is none to trust.
     */
    private fun kept(): Pair<Feed, Release?>? {
        try {
            val status = status()
            val channel = channel(status)
            val installed = version(status)
            val keys = File(downloads, "keys.json")
            val feedFile = File(downloads, "feed.json")
            if (channel != null && installed != null && keys.isFile && feedFile.isFile) {
                // Both kept files are verified again on every call against the current time and
                // floors, so a feed that was valid at check time but has since gone stale or been
                // superseded yields null.
                val checked = Trust.check(
                    keys.readBytes(), feedFile.readBytes(), roots(channel),
                    installed, channel, floors(status), System.currentTimeMillis(), feed(channel),
                    bakedKeys(channel),
                )
                return checked.feed to Selector.pick(installed.installed(hasSpare(status)), checked.feed)
            }
        } catch (_: Exception) {
        }
        return null
    }

    /** The offer the kept feed holds, re-verified. */
    fun offered(): Release? = kept()?.second

    /**
     * The reply describing the kept offer — null without a channel, an installed version or a
     * verified kept feed.
     */
    fun offerReply(): Map<String, Any?>? {
        val status = status()
        val channel = channel(status) ?: return null
        val installed = version(status) ?: return null
        val (feed, offered) = kept() ?: return null
        return Offer.reply(channel, installed, feed, offered)
    }

    /**
     * Only a boolean true counts; a string "true" or any other value means no spare.
     */
    private fun hasSpare(status: Map<String, Any?>?) = status?.get("has_spare") == true

    /** What the screen says, given the service's status and any offer. */
    fun notice(): String? {
        val status = status()
        // After a rollback or while a restart is pending, the screen ignores any offer and skips
        // verifying the kept feed.
        if (status?.get("rolled_back") != null || status?.get("state") == "restart") {
            return Notice.line(status, null)
        }
        return Notice.line(status, offered()?.name)
    }

    /**
     * Fetch the payload for [release] into the download directory, against the size and digest the
     * release carries.
     */
    fun download(release: Release, progress: (Long) -> Unit) {
        val status = status()
        val channel = channel(status) ?: throw Fetch.Failed("No update channel is set on this device")
        val installed = version(status) ?: throw Fetch.Failed("This device has no version file")
        downloads.mkdirs()
        // The payload URL depends on the installed version as well as the release.
        Fetch.file(channel.payloadUrl(installed, release), File(downloads, "payload"), release.size, release.sha256, progress)
    }

    /**
     * Enough battery to finish: charging, or at or above 30%. Without a battery reading it counts
     * as full.
     */
    fun enoughPower(): Boolean {
        // Without a reading the platform answers Int.MIN_VALUE.
        val percent = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it != Int.MIN_VALUE } ?: 100
        // At 29% this is false unless the device is charging, and at 30% it is true either way.
        return percent >= 30 || battery?.isCharging == true
    }

    /** When we last asked whether a release is out. */
    val checkedAt: Long get() = prefs.getLong("checked_at", 0)

    /** The build the user has already been told about. */
    var announcedBuild: Long
        get() = prefs.getLong("announced_build", 0)
        set(value) = prefs.edit().putLong("announced_build", value).apply()

    /** The newest install-history entry the user has been told about. */
    var toldHistoryAt: String
        get() = prefs.getString("told_history_at", "") ?: ""
        set(value) = prefs.edit().putString("told_history_at", value).apply()

    /** The install code the user has already been told about. */
    var toldInstallCode: String
        get() = prefs.getString("told_install_code", "") ?: ""
        set(value) = prefs.edit().putString("told_install_code", value).apply()

    private fun put(f: File, bytes: ByteArray) {
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use { it.write(bytes); it.fd.sync() }
        tmp.renameTo(f)
    }

    companion object {
        private const val ETC = "/system/etc/dorlarex"
    }
}
