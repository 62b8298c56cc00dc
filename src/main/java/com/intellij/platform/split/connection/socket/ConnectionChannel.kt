/*
 * Declares a channel interface whose only member is a readable name.
 */
package com.intellij.platform.split.connection.socket

interface ConnectionChannel {
  val name: String
}
