/*
 * Builds serializers that store a value as a single string. stringForm wraps a read function and a
 * write function behind a primitive STRING descriptor. Each serializer below delegates to it,
 * using a constructor to read and a property getter to write. Types annotated with
 * @Serializable(with = …) pick their serializer up automatically. Reference, Marker and Label are
 * not annotated, so their serializers must be passed explicitly.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a value as a single JSON string: [write] gives the string, [read] rebuilds the value. */
private fun <T> stringForm(serialName: String, read: (String) -> T, write: (T) -> String): KSerializer<T> = object : KSerializer<T> {
  // The STRING kind tells formats to expect a plain string rather than a structure.
  override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(write(value))
  override fun deserialize(decoder: Decoder): T = read(decoder.decodeString())
}

/**
 * URI::create throws IllegalArgumentException on a malformed string, so bad input fails during
 * decoding.
 */
object UriSerializer : KSerializer<URI> by stringForm("java.net.URI", URI::create, URI::toString)

@Serializable(with = LoggerHolderSerializer::class)
class LoggerHolder(val name: String)

object LoggerHolderSerializer : KSerializer<LoggerHolder> by stringForm("LoggerHolder", ::LoggerHolder, LoggerHolder::name)

@Serializable(with = DescriptorSerializer::class)
class Descriptor(val value: String)

object DescriptorSerializer : KSerializer<Descriptor> by stringForm("Descriptor", ::Descriptor, Descriptor::value)

@Serializable(with = ProfileSerializer::class)
class Profile(val name: String)

object ProfileSerializer : KSerializer<Profile> by stringForm("Profile", ::Profile, Profile::name)

@Serializable(with = ScopeSerializer::class)
class Scope(val name: String)

object ScopeSerializer : KSerializer<Scope> by stringForm("Scope", ::Scope, Scope::name)

class Reference(val value: String)

/**
 * These serializers are classes rather than objects, so each use constructs a new instance.
 */
class ReferenceSerializer : KSerializer<Reference> by stringForm("Reference", ::Reference, Reference::value)

class Marker(val name: String)

class MarkerSerializer : KSerializer<Marker> by stringForm("Marker", ::Marker, Marker::name)

class Label(val value: String)

class LabelSerializer : KSerializer<Label> by stringForm("Label", ::Label, Label::value)
