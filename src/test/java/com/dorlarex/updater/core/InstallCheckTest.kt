/*
 * Checks the answer half of a challenge page. InstallCheck.parse reads the challenge text at the
 * start of a 4096-byte page. InstallCheck.answer builds bytes that the test copies in at offset
 * 2048. InstallCheck.answered accepts them only when they belong to that challenge and carry the
 * right code, which expected recomputes on its own.
 */
package com.dorlarex.updater.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class InstallCheckTest {

    /** A misc page as the computer installer leaves it, with the answer half as given. */
    private fun page(nonce: String, answer: ByteArray = ByteArray(0)) = ByteArray(4096).also {
        "dorlarex-install-check 1\nnonce=$nonce\nbuild=42\nsuffix=_b\n".toByteArray().copyInto(it)
        answer.copyInto(it, 2048)
    }

    /** The code as the computer works it out for a healthy start of build 42 on _b. */
    private fun expected(nonce: String): String {
        // Hashes these one per line: the nonce, the challenge's build and suffix, the build and
        // slot handed to answer, then yes for healthy. The next test changes any one of them and
        // gets another code.
        val h = Bytes.sha256("$nonce\n42\n_b\n42\n_b\nyes".toByteArray())
        // Reads the first four hash bytes big-endian, masks them to an unsigned value, then takes
        // them mod 1,000,000 and zero-pads: 4294967295 gives 967295 and 42 gives 000042.
        return "%06d".format((ByteBuffer.wrap(h).int.toLong() and 0xffff_ffffL) % 1_000_000)
    }

    @Test fun aChallengeIsAnsweredWithTheCodeTheComputerExpects() {
        val challenge = InstallCheck.parse(page("9f3a"))!!
        assertEquals("42" to "_b", challenge.build to challenge.suffix)
        // A page with nothing written at offset 2048 has no answer yet.
        assertNull(InstallCheck.answered(page("9f3a"), challenge))
        val written = page("9f3a", InstallCheck.answer(challenge, "42", "_b", true))
        val answer = InstallCheck.answered(written, challenge)!!
        assertTrue(answer.healthy && answer.code.matches(Regex("[0-9]{6}")))
        assertEquals(expected("9f3a"), answer.code)
        // A second boot reads the same challenge as answered, so it writes nothing.
        assertEquals(answer.code, InstallCheck.answered(written, InstallCheck.parse(written)!!)?.code)
    }

    @Test fun anotherBuildSlotOrHealthGivesAnotherCode() {
        val challenge = InstallCheck.parse(page("9f3a"))!!
        for ((build, slot, healthy) in listOf(Triple("41", "_b", true), Triple("42", "_a", true), Triple("42", "_b", false))) {
            val answer = InstallCheck.answered(page("9f3a", InstallCheck.answer(challenge, build, slot, healthy)), challenge)!!
            assertEquals(healthy, answer.healthy)
            assertNotEquals(expected("9f3a"), answer.code)
        }
    }

    @Test fun onlyAnAnswerToThisChallengeWithItsRightCodeCounts() {
        // An answer made for nonce 9f3a is ignored under nonce 77c1, and so is one whose six code
        // digits are overwritten.
        val old = InstallCheck.answer(InstallCheck.parse(page("9f3a"))!!, "42", "_b", true)
        val fresh = page("77c1", old)
        assertNull(InstallCheck.answered(fresh, InstallCheck.parse(fresh)!!))
        val forged = String(old).replace(Regex("code=[0-9]{6}"), "code=000000").toByteArray()
        assertNull(InstallCheck.answered(page("9f3a", forged), InstallCheck.parse(page("9f3a"))!!))
    }

    @Test fun aPageWithNoChallengeGetsNoAnswer() {
        // Neither an all-zero page nor one filled with 'A' bytes holds a challenge header, so
        // parse returns null.
        assertNull(InstallCheck.parse(ByteArray(4096)))
        assertNull(InstallCheck.parse(ByteArray(4096) { 0x41 }))
    }
}
