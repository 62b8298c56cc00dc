/*
 * Builds one serializers module that maps each listed type to a serializer for contextual lookup,
 * then builds two Json configurations that share it. Both encode defaults, ignore unknown keys,
 * omit nulls and use the same discriminator key, so each can read what the other writes. They
 * differ only in pretty printing and lenient parsing. All setup runs in the object's initializer
 * on first access.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

object SerializationConfig {
    private val serializersModule : SerializersModule
    val defaultJson : Json
    val lenientJson: Json

    init {
        val module = SerializersModule {
            contextual(Entry::class, Entry.serializer())
            contextual(LoggerHolder::class, LoggerHolder.serializer())
            contextual(Element::class, Element.serializer())
            contextual(Descriptor::class, Descriptor.serializer())
            contextual(Definition::class, Definition.serializer())
            contextual(Spec::class, Spec.serializer())
            // These three use serializer instances constructed here instead of generated companion
            // serializers.
            contextual(Reference::class, ReferenceSerializer())
            contextual(Marker::class, MarkerSerializer())
            contextual(Label::class, LabelSerializer())
            contextual(Settings::class, Settings.serializer())
            contextual(Options::class, Options.serializer())
            contextual(Rule::class, Rule.serializer())
            contextual(Mapping::class, Mapping.serializer())
            contextual(Binding::class, Binding.serializer())
            contextual(Destination::class, Destination.serializer())
            contextual(Source::class, Source.serializer())
            contextual(Profile::class, Profile.serializer())
            contextual(Scope::class, Scope.serializer())
            contextual(Filter::class, Filter.serializer())
            contextual(Template::class, Template.serializer())
            contextual(Layout::class, Layout.serializer())
            contextual(Section::class, Section.serializer())
            contextual(Group::class, Group.serializer())

            contextual(Item::class, Item.serializer())
            contextual(Node::class, Node.serializer())
            // URI is a JDK class with no generated serializer, so a dedicated serializer object is
            // registered for it.
            contextual(URI::class, UriSerializer)

            contextual(Link::class, Link.serializer())
            contextual(Policy::class, Policy.serializer())
            contextual(Schedule::class, Schedule.serializer())
        }

        serializersModule = module

        defaultJson = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            prettyPrint = true
            // Polymorphic values carry their concrete type under this key, so input that names the
            // type under the default key will not resolve.
            classDiscriminator = "type-json"
            // Null properties are left out when encoding, and missing nullable properties decode
            // as null.
            explicitNulls = false
            serializersModule = module
        }

        lenientJson = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            prettyPrint = false
            classDiscriminator = "type-json"
            explicitNulls = false
            serializersModule = module
            // This accepts unquoted keys and string values, which defaultJson rejects.
            isLenient = true
        }
    }

    /**
     * Calling this empty function forces the object to load, which builds both Json instances at a
     * moment the caller chooses.
     */
    fun init(){}
}
