package com.dorlarex.updater.core

/** The one line about the update. */
object Notice {
    /**
     * What to say about the update; null means nothing to say.
     * [offered] is the version on offer, or null.
     */
    fun line(status: Map<String, Any?>?, offered: String?): String? {
        // A value of the wrong type counts as absent.
        val rollback = status?.get("rolled_back") as? Map<*, *>
        val pending = status?.get("pending") as? Map<*, *>
        val state = status?.get("state") as? String
        return when {
            // A rollback is reported before anything else.
            rollback != null -> {
                val name = rollback["name"] as? String
                val subject = if (name == null) "The update" else "The update to DorlaRex $name"
                // Any reason other than "interrupted", or none, is reported as undone.
                if (rollback["reason"] == "interrupted") "$subject was interrupted"
                else "$subject was undone"
            }
            // Without pending details, "restart" says nothing here and falls through to the cases
            // below.
            state == "restart" && pending != null ->
                "DorlaRex ${pending["name"]} is ready: restart to finish"
            // Nothing is said while the new version is being confirmed.
            state == "confirming" -> null
            // An offer is mentioned only when none of the states above applies.
            offered != null -> "DorlaRex $offered is available"
            else -> null
        }
    }
}
