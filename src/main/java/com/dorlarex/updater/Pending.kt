/*
 * Decides a pending action's fate from the device status map and the current time, and stores that
 * action as a small JSON file. reconcile checks completion first, then expiry, and otherwise keeps
 * the marker; read turns any unreadable file into null.
 */
package com.dorlarex.updater

import com.dorlarex.updater.core.Json
import java.io.File

/** Reading the pending-action marker, deciding whether it is done, kept or expired, and writing it. */
object Pending {
    fun reconcile(m: Marker, status: Map<String, Any?>?, now: Long): Outcome {
        // A status whose handled entry equals the marker id settles it, passing on any error
        // string.
        if (status != null && status["handled"] == m.id) {
            return Outcome.Done(status["error"] as? String)
        }
        val state = status?.get("state") as? String
        // Only install and restart have their own completion signs; any other action can only
        // expire or be kept.
        when (m.action) {
            "install" -> if (state == "restart" || state == "confirming" ||
                status != null && status["rolled_back"] != null) {
                return Outcome.Done(null)
            }
            "restart" -> if (state != null && state != "restart") return Outcome.Done(null)
        }
        // The marker expires past its deadline, or when it is dated more than a minute ahead of now.
        if (now - m.at > m.deadlineMs || now < m.at - 60_000) {
            val msg = if (m.action == "install")
                "The install did not finish. Try again."
            else
                "The device did not restart. Try again."
            // For example, at 1000, deadlineMs 60000 and now 70000 give 69000, past the deadline.
            return Outcome.Expired(msg)
        }
        return Outcome.Keep
    }

    /**
     * A missing field, a wrong type or bad JSON all yield null instead of throwing.
     */
    fun read(f: File): Marker? = try {
        val m = Json.parse(f.readText()) as Map<*, *>
        Marker(m["id"] as String, m["action"] as String, m["at"] as Long, m["name"] as? String)
    } catch (e: Exception) {
        null
    }

    fun write(f: File, m: Marker) {
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use {
            it.write(
                Json.write(
                    linkedMapOf(
                        "id" to m.id, "action" to m.action, "at" to m.at, "name" to m.name,
                    )
                ).toByteArray()
            )
            // Flushed to disk before the rename, so the marker file is replaced only by complete
            // content.
            it.fd.sync()
        }
        tmp.renameTo(f)
    }
}
