/*
 * Pairs a MutableSharedFlow with a name; nothing else is added.
 */
package com.intellij.platform.split.connection.buffer

import kotlinx.coroutines.flow.MutableSharedFlow

internal class NamedFlow<T>(val name: String, val flow: MutableSharedFlow<T>)
