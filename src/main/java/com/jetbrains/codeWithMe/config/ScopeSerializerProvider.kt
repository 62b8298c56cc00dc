/*
 * Exposes the Scope serializer through an instance method, and the private constructor blocks
 * outside construction.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class ScopeSerializerProvider private constructor() {
    fun serializer() : KSerializer<Scope> = ScopeSerializer
}
