package com.dorlarex.updater.core

import java.nio.ByteBuffer

/**
 * The install check on the misc partition: the computer installer leaves a challenge in the
 * first half of a 4096-byte page, the device writes its answer into the second half, and the
 * owner types the answer's six-digit code into the installer.
 *
 * Both halves are text, `key=value` lines after a first line naming the format, ended by the
 * first zero byte:
 * ```
 * dorlarex-install-check 1        dorlarex-install-answer 1
 * nonce=<the installer's secret>  nonce=<the challenge's>
 * build=<build it installed>      build=<build that started>
 * suffix=<slot it installed>      slot=<slot that started>
 *                                 healthy=yes|no
 *                                 code=<six digits>
 * ```
 * The code is taken from the SHA-256 of the challenge and the answer's build, slot and health
 * ([code]), so the installer, knowing its nonce, works out the code of a healthy start of what it
 * installed and compares it with the one typed in.
 */
object InstallCheck {

    private const val CHALLENGE = "dorlarex-install-check 1"
    private const val ANSWER = "dorlarex-install-answer 1"
    /** Where the answer starts in the page. */
    private const val HALF = 2048

    class Challenge(val nonce: String, val build: String, val suffix: String)

    class Answer(val code: String, val healthy: Boolean)

    /** The challenge on the page, or null when there is none. */
    fun parse(page: ByteArray): Challenge? {
        val f = fields(page, 0, CHALLENGE) ?: return null
        return Challenge(
            f["nonce"]?.takeIf { it.isNotEmpty() } ?: return null,
            f["build"] ?: return null,
            f["suffix"] ?: return null,
        )
    }

    /** The answer on the page, if it answers this very challenge and its code is right. */
    fun answered(page: ByteArray, challenge: Challenge): Answer? {
        val f = fields(page, HALF, ANSWER) ?: return null
        if (f["nonce"] != challenge.nonce) return null
        val healthy = f["healthy"] == "yes"
        val code = f["code"] ?: return null
        if (code != code(challenge, f["build"] ?: return null, f["slot"] ?: return null, healthy)) return null
        return Answer(code, healthy)
    }

    /** The answer to write at [HALF] of the page: its text, then zeros to the end of the page. */
    fun answer(challenge: Challenge, installed: String, slot: String, healthy: Boolean): ByteArray {
        val text = "$ANSWER\nnonce=${challenge.nonce}\nbuild=$installed\nslot=$slot\n" +
            "healthy=${if (healthy) "yes" else "no"}\ncode=${code(challenge, installed, slot, healthy)}\n"
        return text.toByteArray().copyOf(HALF)
    }

    /** Six digits: the first four bytes of the SHA-256 of the lines below, as a number, modulo 1000000. */
    private fun code(challenge: Challenge, build: String, slot: String, healthy: Boolean): String {
        val text = listOf(challenge.nonce, challenge.build, challenge.suffix, build, slot, if (healthy) "yes" else "no")
            .joinToString("\n")
        val n = ByteBuffer.wrap(Bytes.sha256(text.toByteArray())).int.toLong() and 0xffff_ffffL
        return "%06d".format(n % 1_000_000)
    }

    /** The key=value lines of the half of the page at [from], if its first line is [head]. */
    private fun fields(page: ByteArray, from: Int, head: String): Map<String, String>? {
        val half = page.copyOfRange(from, minOf(from + HALF, page.size))
        val end = half.indexOf(0).let { if (it < 0) half.size else it }
        val lines = half.copyOf(end).decodeToString().lines()
        if (lines.first() != head) return null
        return lines.drop(1).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    }
}
