package com.dorlarex.updater.core

/** What kind of payload a release carries. */
enum class Kind(val word: String) {
    PATCH("patch"),
    SYSTEM("system"),
    MODULES("modules"),
    UNKNOWN(""),
    ;

    companion object {
        /**
         * Any unlisted word gives UNKNOWN, and UNKNOWN never matches its own word.
         */
        fun of(word: String): Kind = entries.firstOrNull { it.word == word && it != UNKNOWN } ?: UNKNOWN
    }
}
