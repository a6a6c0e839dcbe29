package com.dorlarex.updater.core

/**
 * Pick the newest release this device can take from the feed: one that is
 * [Release.supported] by this build, strictly newer than what runs, at or above
 * its anti-rollback floor, and reachable in its stream — a patch needs the
 * installed base, a system release needs a spare slot.
 */
object Selector {
    /**
     * Returns null when nothing qualifies. On a build tie, the release listed first in the feed
     * wins.
     */
    fun pick(installed: Installed, feed: Feed): Release? = feed.releases
        .asSequence()
        .filter { it.supported }
        .filter { it.build > installed.build && installed.build >= it.minBuild }
        .filter {
            when (it.kind) {
                Kind.PATCH -> it.base == installed.base
                Kind.SYSTEM -> installed.hasSpare
                else -> false
            }
        }
        .maxByOrNull { it.build }
}
