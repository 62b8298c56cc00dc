/*
 * Immutable serializable record of one connection's settings; five fields are required and every
 * other field defaults to null or false.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization treats defaulted properties as optional when decoding and, by default,
 * omits them when encoding if they still hold their default.
 */
@Serializable
data class ConnectionConfig(
    val userName: String,
    val displayName: String,
    val kind: ConnectionKind,
    val hostName: String? = null,
    val alias: String? = null,
    val sourcePath: Guard,
    val targetPath: Guard,
    val temporary: Boolean = false,
    val entries: List<Guard>? = null,
    val fallbackPath: Guard? = null,
    val options: OptionSet? = null,
    val flags: Set<ConnectionFlag>? = null,
    val readOnly: Boolean? = null,
    val label: String? = null,
    val properties: Map<String, String>? = null,
    val description: String? = null,
    val force: Boolean? = null,
)
