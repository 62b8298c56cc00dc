package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Data class for storing config for clients.
 */
@Serializable
data class ProductDescriptor(
    val name: String,
    val version: String,
    @Deprecated(message = """Do not use, only compatibleClientUrl defines a unique ID for client""", level = DeprecationLevel.ERROR)
    val clientUrl: String,
    val buildNumber: String?,
    @Deprecated(message = """Do not use, only compatibleJreUrl defines a unique ID for jre""", level = DeprecationLevel.ERROR)
    val jreUrl: String?,
    val platforms: Set<ConnectionFlag>,
    val jres: List<JreDescriptor>? = null,
    val launcher: String? = null,
    val vmOptions: String? = null,
)
