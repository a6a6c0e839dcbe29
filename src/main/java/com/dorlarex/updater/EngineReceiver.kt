/*
 * Turns the state reported by Updates.status() into one-off notifications each time the receiver
 * fires, and schedules CheckJob again every time. tell reads the install check code and the newest
 * history entry, and compares each with a value remembered in Updates, so the same code or entry
 * is never posted twice.
 */
package com.dorlarex.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells the owner two things worth knowing promptly: the engine's install check
 * code (so a computer-side install can be authorized), and that an update has
 * finished installing or was undone.
 *
 * Each thing is announced once, tracked in prefs, so the shade is not refilled
 * every time.
 */
class EngineReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		// Keep the daily check scheduled.
		CheckJob.schedule(context)
		tell(context)
	}

	companion object {
		/** Posts any notice that has not been shown yet: a new six-digit check
		 *  code, or the latest finished update once. */
		fun tell(context: Context) {
			val updates = Updates(context)
			updates.status()?.get("install_check").let { it as? Map<String, Any?> }?.let { check ->
				val code = check["code"] as? String
				if (code != null && code.length == 6 && code != updates.toldInstallCode) {
					updates.toldInstallCode = code
					// A code such as 482913 is shown as 482 913.
					Notices.show(context,
						"DorlaRex started. Check code: ${code.substring(0, 3)} ${code.substring(3)}",
						"Type this code into the installer on your computer.")
				}
			}
			// Only the last history entry is examined; older entries are never announced here.
			updates.status()?.get("history").let { it as? List<*> }?.lastOrNull()
				.let { it as? Map<String, Any?> }?.let { entry ->
					val at = entry["at"] as? String ?: return
					if (at == updates.toldHistoryAt) return
					// The time is recorded before the name and result are checked, so an entry
					// with no name, or with any other result, is marked as told and produces no
					// notice.
					updates.toldHistoryAt = at
					val name = entry["name"] as? String ?: return
					when (entry["result"]) {
						"installed" -> Notices.show(context,
							"DorlaRex $name is installed",
							"Open System update to see what is new.")
						"undone" -> Notices.show(context,
							"The update to DorlaRex $name was undone",
							"The device could not start on it and went back to ${entry["from_name"]}.")
					}
				}
		}
	}
}
