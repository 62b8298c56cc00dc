/*
 * Exposes the LoggerHolder serializer through an instance method, and the private constructor
 * blocks outside construction.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class LoggerHolderSerializerProvider private constructor() {
    fun serializer() : KSerializer<LoggerHolder> = LoggerHolderSerializer
}
