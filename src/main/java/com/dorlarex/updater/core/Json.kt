/*
 * Turns JSON text into plain Kotlin values and back. Reading runs through one Reader whose index
 * `i` is a cursor shared by all its methods: `value` looks at the next character and hands off to
 * `obj`, `list`, `string`, `word` or `number`. Each of these moves `i` past what it consumed, and
 * the container readers call `value` again for their members. Writing walks the value recursively
 * and sends every string and key through `quote`.
 */
package com.dorlarex.updater.core

/**
 * JSON text (RFC 8259) to and from plain values: objects are maps that keep their key order,
 * arrays are lists, whole numbers are Long, other numbers Double, then String, Boolean and null.
 */
object Json {
    /** Reads one value filling the whole text; anything malformed throws [JsonException]. */
    @Throws(JsonException::class)
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.space()
        // Spaces after the value are allowed, but nothing else: "1 2" stops at the space, and then
        // fails at offset 2.
        if (r.i < text.length) r.fail("text after the value")
        return v
    }

    /**
     * Writes maps (keys as text), lists, strings, Long, Int, Double, Boolean and null, compactly;
     * [parse] reads the text back to equal values (an Int comes back as Long).
     */
    fun write(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean, is Long, is Int -> sb.append(v)
            // A Double is always written with a point or exponent, so it reads back as a Double.
            is Double -> {
                // NaN and the infinities would print as Kotlin text that no JSON reader accepts,
                // so they are refused here instead.
                require(v.isFinite()) { "JSON has no $v" }
                sb.append(v)
            }
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                // Keys are written through toString, so a map keyed by 1L writes "1", and it reads
                // back keyed by the String "1".
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    quote(sb, k.toString())
                    sb.append(':')
                    write(sb, x)
                }
                sb.append('}')
            }
            is List<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x ->
                    if (n > 0) sb.append(',')
                    write(sb, x)
                }
                sb.append(']')
            }
            else -> throw IllegalArgumentException("JSON cannot hold a ${v::class.java.name}")
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000c' -> sb.append("\\f")
            // Other control characters must be escaped; everything else goes as it is.
            else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        /**
         * The cursor always points at the next unread character, and `fail` reports it as the
         * offset.
         */
        var i = 0

        fun fail(what: String): Nothing = throw JsonException("JSON: $what at offset $i")

        fun space() {
            while (i < s.length && s[i] in " \t\r\n") i++
        }

        fun value(): Any? {
            space()
            if (i >= s.length) fail("unexpected end")
            // Any other first character is tried as a number, so a stray 'x' fails there with
            // "unexpected character".
            return when (s[i]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(w: String, v: Any?): Any? {
            // The whole word must match: "nul" fails here. "nullx" passes, and the extra text is
            // caught by the caller.
            if (!s.startsWith(w, i)) fail("unknown word")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            // Steps past the brace. The empty object is handled before the loop, so the loop
            // always expects a key.
            i++
            space()
            if (i < s.length && s[i] == '}') { i++; return m }
            // A repeated key overwrites the earlier value, and the key keeps its first position in
            // the LinkedHashMap.
            while (true) {
                space()
                if (i >= s.length || s[i] != '"') fail("expected a key")
                val k = string()
                space()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++
                m[k] = value()
                space()
                if (i >= s.length) fail("unexpected end")
                // The separator is consumed. On a wrong character the cursor steps back, so the
                // error offset names that character.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail("expected ',' or '}'") }
                }
            }
        }

        fun list(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            space()
            // Only a truly empty list returns here. In "[1,]" the ']' after the comma reaches
            // `number` and fails.
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l += value()
                space()
                if (i >= s.length) fail("unexpected end")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail("expected ',' or ']'") }
                }
            }
        }

        fun string(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    // A raw character below space must be escaped in JSON. The step back makes the
                    // error offset point at it.
                    c < ' ' -> { i--; fail("control character in a string") }
                    c != '\\' -> sb.append(c)
                    i >= s.length -> fail("unterminated string")
                    else -> when (s[i++]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000c')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        // A surrogate pair comes as two escapes, each appended as its own char.
                        'u' -> {
                            val hex = if (i + 4 <= s.length) s.substring(i, i + 4) else ""
                            if (hex.length != 4 || !hex.all { it in "0123456789abcdefABCDEF" }) fail("bad \\u escape")
                            sb.append(hex.toInt(16).toChar())
                            i += 4
                        }
                        else -> { i--; fail("bad escape") }
                    }
                }
            }
        }

        /** `-? (0 | [1-9][0-9]*) (.[0-9]+)? ([eE][+-]?[0-9]+)?`; Long when it has neither part. */
        fun number(): Any {
            val start = i
            // A lone zero takes one digit only, so "01" reads as 0 and then `parse` fails on the
            // "1" as text after the value.
            if (i < s.length && s[i] == '-') i++
            if (i < s.length && s[i] == '0') i++ else if (digits() == 0) fail("unexpected character")
            var whole = true
            if (i < s.length && s[i] == '.') {
                i++
                whole = false
                if (digits() == 0) fail("bad number")
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                whole = false
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                if (digits() == 0) fail("bad number")
            }
            // "12" gives the Long 12 and "1.5" the Double 1.5. "9223372036854775808" is too big
            // for toLongOrNull, so it falls through to the Double.
            val t = s.substring(start, i)
            // A whole number beyond Long's range is kept as a Double.
            return (if (whole) t.toLongOrNull() else null) ?: t.toDouble()
        }

        /**
         * Returns how many digits were consumed. Callers treat 0 as a missing digit run.
         */
        fun digits(): Int {
            val from = i
            while (i < s.length && s[i] in '0'..'9') i++
            return i - from
        }
    }
}
