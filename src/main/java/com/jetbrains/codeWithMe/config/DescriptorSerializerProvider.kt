/*
 * Exposes the Descriptor serializer through an instance method, and the private constructor blocks
 * outside construction.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class DescriptorSerializerProvider private constructor() {
    fun serializer() : KSerializer<Descriptor> = DescriptorSerializer
}
