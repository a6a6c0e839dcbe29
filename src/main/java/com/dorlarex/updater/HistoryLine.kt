package com.dorlarex.updater

/** One line of update history: the update's name, its result, its date, and
 *  optional notes. */
data class HistoryLine(
	val name: String,
	val result: String,
	val date: String,
	val notes: String?,
)
