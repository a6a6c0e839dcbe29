package com.dorlarex.updater

/** One selectable feed: its name, owner-facing label, and whether it is the
 *  one selected. */
data class FeedOption(val name: String, val label: String, val selected: Boolean)
