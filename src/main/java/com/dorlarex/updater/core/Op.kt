/*
 * Maps the patch operation words to values, rejecting any unknown word.
 */
package com.dorlarex.updater.core

enum class Op(val word: String) {
    ADD("add"),
    REPLACE("replace"),
    DELETE("delete");

    companion object {
        /**
         * Throws JsonException for a word that matches no entry.
         */
        fun of(word: String): Op =
            entries.find { it.word == word }
                ?: throw JsonException("unknown op \"$word\"")
    }
}
