/*
 * Declares serializable configuration value types and enums, all using the serializers generated
 * by kotlinx.serialization. The default values make checksum and arguments optional when decoding.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/** A location (URL or path) with an optional checksum that guards its content. */
@Serializable
data class Guard(val value: String, val checksum: String? = null)

@Serializable
data class CallTrace(val frames: List<String>)

@Serializable
data class OptionSet(val options: Map<String, String>)

@Serializable
data class JreDescriptor(val version: String, val url: String)

@Serializable
data class Launcher(val command: String, val arguments: List<String> = emptyList())

@Serializable
enum class ConnectionFlag { SECURE, COMPRESSED, RELAYED }

@Serializable
enum class ConnectionKind { LOCAL, REMOTE }

@Serializable
enum class Platform { WINDOWS, MACOS, LINUX }
