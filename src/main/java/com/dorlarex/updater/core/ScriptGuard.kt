/*
 * Runs the boot-guard command with each operation's arguments appended, merging stderr into
 * stdout. The arm, ok, fail and ack calls throw when the command exits nonzero, and the exception
 * message includes the trimmed output. The pending and rolled-back queries parse the status output
 * into a key map, with missing or unreadable numbers becoming zero.
 */
package com.dorlarex.updater.core

/**
 * A [Guard] that drives an external boot-guard command: each operation is passed
 * as arguments to [command], and its state is read from the `key=value` lines the
 * `status` subcommand prints.
 */
class ScriptGuard(
    private val command: List<String>,
    private val env: Map<String, String> = emptyMap(),
) : Guard {

    private fun run(vararg args: String): Pair<Int, String> {
        val pb = ProcessBuilder(command + args).redirectErrorStream(true)
        pb.environment().putAll(env)
        val proc = pb.start()
        // Reads all output before waiting, so a child that fills its pipe cannot block forever.
        val out = proc.inputStream.bufferedReader().readText()
        return proc.waitFor() to out
    }

    private fun must(vararg args: String) {
        val (code, out) = run(*args)
        if (code != 0) {
            throw IllegalStateException(
                "the boot guard refused \"${args.joinToString(" ")}\": ${out.trim()}",
            )
        }
    }

    private fun status(): Map<String, String> = run("status").second
        .lines()
        .mapNotNull { line ->
            val cut = line.indexOf('=')
            // Skips lines without '=' or with an empty key, and splits at the first '=', so
            // "a=b=c" yields key a and value "b=c"; toMap keeps the last duplicate.
            if (cut <= 0) null else line.substring(0, cut) to line.substring(cut + 1)
        }
        .toMap()

    override fun armPatch(build: Long, rollbackDir: String) = must("arm", "patch", build.toString(), rollbackDir)

    override fun armSystem(build: Long) = must("arm", "system", build.toString())

    override fun ok() = must("ok")

    override fun fail(reason: String) = must("fail", reason)

    override fun ack() = must("ack")

    override fun pending(): Guard.Pending? {
        val s = status()
        if (s["pending"] != "yes") return null
        return Guard.Pending(
            s["kind"].orEmpty(),
            s["build"]?.toLongOrNull() ?: 0L,
            s["starts"]?.toIntOrNull() ?: 0,
        )
    }

    override fun rolledBack(): Guard.RolledBack? {
        val s = status()
        // A missing rolled_reason reads as "starts".
        if (s["rolled_back"] != "yes") return null
        return Guard.RolledBack(
            s["rolled_kind"].orEmpty(),
            s["rolled_build"]?.toLongOrNull() ?: 0L,
            s["rolled_reason"] ?: "starts",
        )
    }
}
