/*
 * Serializable value for a session that requires a name and leaves every other field null by
 * default.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
public data class SessionInfo(
  val name: String,
  val host: String? = null,
  val user: String? = null,
  val token: String? = null,
  val path: String? = null,
  val version: String? = null
)
