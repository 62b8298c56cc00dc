/*
 * Serializable record of one client build: its name, version, platform, download guards,
 * checksums, file list and feature flags.
 */
package com.jetbrains.codeWithMe.config

import kotlin.DeprecationLevel
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and become null; the others, even the
 * nullable checksums, must be present. Reading buildNumber or jreChecksum from Kotlin will not
 * compile, but both still take part in serialization.
 */
@Serializable
data class ClientDescriptor(
  val name: String,
  val version: String,
  val clientUrl: Guard? = null,
  val jreUrl: Guard? = null,
  val platform: String,
  @Deprecated(
    level = DeprecationLevel.ERROR,
    message = "Do not use, only compatibleClientUrl defines a unique ID for client"
  )
  val buildNumber: String,
  val clientChecksum: String?,
  @Deprecated(level = DeprecationLevel.ERROR,
              message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val jreChecksum: String?,
  val extras: CallTrace? = null,
  val files: List<Guard>,
  val signature: Guard? = null,
  val metadata: OptionSet? = null,
  val features: Set<ConnectionFlag>,
  val channel: String? = null,
  val notes: String? = null,
  val fallbackUrl: Guard? = null,
)
