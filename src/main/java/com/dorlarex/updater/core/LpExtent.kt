/*
 * Holds one extent's sector count, type, start and source values.
 */
package com.dorlarex.updater.core

data class LpExtent(
    val sectors: Long,
    val type: Int,
    val start: Long,
    val source: Int,
)
