/*
 * Holds a group's name, flags and maximum size.
 */
package com.dorlarex.updater.core

data class LpGroup(
    val name: String,
    val flags: Int,
    val maximumSize: Long,
)
