/*
 * Gives adb a way to drive the update flow through ContentProvider.call. Each call checks that the
 * caller's uid is SHELL_UID, builds a fresh Updates from the provider's context, and picks a
 * branch by method name. It then turns the resulting map into a Bundle through answer. The staging
 * and install branches read offerReply, so they need a check to have stored an offer first;
 * install also refuses while a pending record exists, and restart proceeds only when status
 * reports state "restart".
 */
package com.dorlarex.updater

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import com.dorlarex.updater.core.Json
import com.dorlarex.updater.core.Staging
import java.util.Base64

/**
 * The USB carry.
 *
 * `adb shell content call` names a method: `status`, `check`,
 * `offer`, `staging`, `install` or `restart`. Everything delegates
 * to [Updates].
 */
class UsbProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /**
     * Every path, errors included, ends in answer, so the caller always gets a Bundle back and
     * never null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only adb's shell user may use this provider.
        if (Binder.getCallingUid() != SHELL_UID) {
            return answer(mapOf("result" to "error",
                    "message" to "Only adb's shell may ask this"))
        }
        // getContext is null until the provider is attached, so an early call gets an error reply
        // instead of an exception.
        val context = context ?: return answer(
                mapOf("result" to "error", "message" to "Not ready"))
        val updates = Updates(context)

        return try {
            answer(when (method) {
                "check" -> {
                    updates.check()
                    // If the check stored nothing, error() throws IllegalStateException; the catch
                    // below turns it into an error reply with the message "The check kept
                    // nothing".
                    updates.offerReply() ?: error("The check kept nothing")
                }
                "offer" -> updates.offerReply()
                        ?: mapOf("result" to "error", "message" to "Check first")
                // Anything other than an offer is handed back as it is.
                "staging" -> {
                    // This return leaves call directly with its own answer, skipping the outer
                    // answer(when ...) wrapper.
                    val offer = updates.offerReply()
                            ?: return answer(mapOf("result" to "error", "message" to "Check first"))
                    // An error reply or any other non-offer result passes through unchanged. Chunk
                    // files follow the pattern chunk-%04d, so chunk 7 is named chunk-0007.
                    if (offer["result"] != "offer") offer
                    else mapOf(
                        "result" to "ok",
                        "staging_id" to offer["staging_id"],
                        "staging_dir" to offer["staging_dir"],
                        "chunk_size" to offer["chunk_size"],
                        "chunks" to offer["chunks"],
                        "chunk_names" to "chunk-%04d",
                        "keys_file" to "keys.json",
                        "keys_path" to offer["keys_path"],
                        "feed_file" to "feed.json",
                        "feed_path" to offer["feed_path"],
                        "payload_path" to offer["payload_path"],
                        "size" to offer["size"],
                        "sha256" to offer["sha256"]
                    )
                }

                "install" -> install(updates, arg)
                "restart" -> restart(updates)

                "status" -> status(updates)

                else -> mapOf("result" to "error", "message" to "Unknown method")
            })
        } catch (e: Exception) {
            // Catches Exception, so every failure thrown inside the branches becomes an error
            // reply.
            answer(mapOf("result" to "error",
                    "message" to (e.message ?: "The request did not work")))
        }
    }

    /**
     * Installs the staged update named by its staging id, and only
     * when that id is the one the device currently offers.
     */
    private fun install(updates: Updates, sid: String?): Map<String, Any?> {
        // The id must match the Staging.ID pattern before anything else is read.
        if (sid == null || !Staging.ID.matches(sid)) {
            return mapOf("result" to "error", "message" to "Give the staging id")
        }
        val offer = updates.offerReply()
        // When no offer is stored, offer is null and the comparison fails, so a missing check is
        // rejected here too.
        if (offer?.get("staging_id") != sid) {
            return mapOf("result" to "error",
                    "message" to "That is not the update this device offers: check again")
        }
        // A readable pending record means an install request was already made, so a second one is
        // refused.
        if (Pending.read(updates.pendingFile) != null) {
            return mapOf("result" to "error", "message" to "An install is already under way")
        }
        if (!updates.enoughPower()) {
            return mapOf("result" to "error",
                    "message" to "Charge to 30% or plug in, then install.")
        }
        // Passes the staging id along with the request and returns the request's id under
        // "request".
        val id = updates.request("install-staged", extra = mapOf("staging" to sid))
        return mapOf("result" to "ok", "request" to id)
    }

    private fun restart(updates: Updates): Map<String, Any?> {
        val status = updates.status()
        // A null status also fails this test.
        if (status?.get("state") != "restart") {
            return mapOf("result" to "error", "message" to "Nothing is waiting for a restart")
        }
        return mapOf("result" to "ok", "request" to updates.request("restart"))
    }

    private fun status(updates: Updates): Map<String, Any?> {
        // With no status, the reply is still "ok", with state "unknown".
        val s = updates.status()
            ?: return mapOf("result" to "ok", "state" to "unknown")
        // These casts yield null when an entry is missing or is not a map, so the matching name
        // fields come out null, and answer drops them.
        val pending = s["pending"] as? Map<String, Any?>
        val installed = s["installed"] as? Map<String, Any?>
        val rolledBack = s["rolled_back"] as? Map<String, Any?>
        // linkedMapOf keeps insertion order, so the JSON lists the fields in this order.
        return linkedMapOf(
            "result" to "ok",
            "state" to s["state"], "handled" to s["handled"], "error" to s["error"],
            "pending_name" to pending?.get("name"),
            "installed_name" to installed?.get("name"),
            "installed_build" to installed?.get("build"),
            "rolled_back" to rolledBack?.get("name")
        )
    }

    /**
     * Answer in two copies. `b64` is the whole map, without null
     * values, as Base64 of its JSON. The flat fields after it hold
     * each non-null value on its own.
     */
    private fun answer(m: Map<String, Any?>): Bundle {
        val out = Bundle()
        // Int values are widened to Long, so a chunk count of 3 is written in the same form as 3L,
        // matching the putLong used for Int in the flat fields.
        out.putString("b64", Base64.getEncoder().encodeToString(
                Json.write(m.filterValues { it != null }
                        .mapValues { if (it.value is Int) (it.value as Int).toLong() else it.value })
                        .toByteArray(Charsets.UTF_8)))
        // Null values are skipped. Any type not listed here, such as a map, goes into the flat
        // fields as its toString text, while b64 holds it as JSON.
        for ((key, value) in m) when (value) {
            null -> Unit
            is String -> out.putString(key, value)
            is Long -> out.putLong(key, value)
            is Int -> out.putLong(key, value.toLong())
            is Boolean -> out.putBoolean(key, value)
            else -> out.putString(key, value.toString())
        }
        return out
    }

    /**
     * The provider offers no table access: query, insert, delete, update and getType all return
     * null or 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
            selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
            selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        /** The uid of the `shell` user that `content call` arrives as. */
        const val SHELL_UID = 2000
    }
}
