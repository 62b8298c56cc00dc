/*
 * Exposes the Profile serializer through an instance method, and the private constructor blocks
 * outside construction.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class ProfileSerializerProvider private constructor() {
    fun serializer() : KSerializer<Profile> = ProfileSerializer
}
