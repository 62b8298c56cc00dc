/*
 * Declares serializable classes without properties. Each one gets a generated serializer for an
 * empty object, so in JSON it encodes as {} and carries no data.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable class Entry
@Serializable class Element
@Serializable class Definition
@Serializable class Spec
@Serializable class Settings
@Serializable class Options
@Serializable class Rule
@Serializable class Mapping
@Serializable class Binding
@Serializable class Destination
@Serializable class Source
@Serializable class Filter
@Serializable class Template
@Serializable class Layout
@Serializable class Section
@Serializable class Group
@Serializable class Item
@Serializable class Node
@Serializable class Link
@Serializable class Policy
@Serializable class Schedule
