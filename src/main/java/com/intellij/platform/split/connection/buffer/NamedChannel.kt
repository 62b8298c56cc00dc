/*
 * Pairs a coroutine Channel with a name; nothing else is added.
 */
package com.intellij.platform.split.connection.buffer

import kotlinx.coroutines.channels.Channel

internal class NamedChannel<T>(val name: String, val channel: Channel<T>)
