/*
 * Makes the core SplitSettings object reachable under this package as well.
 */
package com.intellij.platform.split.connection.config.settings.values

typealias SplitSettings = com.intellij.platform.split.connection.core.config.settings.SplitSettings
