package com.dorlarex.updater.core

/** Keeps track of an install in progress and of a rollback to report. */
interface Guard {
    /**
     * Unlike armSystem, this also records the directory used to roll the patch back.
     */
    fun armPatch(build: Long, rollbackDir: String)

    fun armSystem(build: Long)

    fun ok()

    fun fail(reason: String)

    fun ack()

    fun pending(): Pending?

    fun rolledBack(): RolledBack?

    data class Pending(val kind: String, val build: Long, val starts: Int)
    data class RolledBack(val kind: String, val build: Long, val reason: String)
}
