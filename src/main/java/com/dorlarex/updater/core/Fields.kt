/*
 * Gives typed reads of a parsed JSON object, each throwing JsonException that names `where` and
 * the key on a wrong type. The `Or` variants fall back only when the key is absent, so a present
 * key holding the wrong type still fails. `of` checks that a value is an object.
 */
package com.dorlarex.updater.core

/** Typed access to the fields of a parsed JSON object; `where` names the object in error messages. */
class Fields(private val m: Map<String, Any>, private val where: String) {
    fun string(k: String): String = m[k] as? String ?: throw JsonException("$where: \"$k\" must be text")
    fun stringOr(k: String, d: String): String = if (m.containsKey(k)) string(k) else d
    fun stringOrNull(k: String): String? = if (m.containsKey(k)) string(k) else null
    fun has(k: String): Boolean = m.containsKey(k)
    /**
     * Only a `Long` passes the cast, so a value held as `Int` or `Double` fails.
     */
    fun long(k: String): Long = m[k] as? Long ?: throw JsonException("$where: \"$k\" must be a whole number")
    fun longOr(k: String, d: Long): Long = if (m.containsKey(k)) long(k) else d

    @Suppress("UNCHECKED_CAST")
    fun list(k: String): List<Any> = m[k] as? List<Any> ?: throw JsonException("$where: \"$k\" must be a list")
    fun listOr(k: String): List<Any> = if (m.containsKey(k)) list(k) else emptyList()

    /**
     * Throws on the first key not listed in `known`.
     */
    fun only(vararg known: String) {
        for (k in m.keys) if (k !in known) throw JsonException("$where: unknown field \"$k\"")
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun of(v: Any?, where: String): Fields =
            Fields(v as? Map<String, Any> ?: throw JsonException("$where must be an object"), where)
    }
}
