/*
 * Thrown when a frame of one class arrives where another was expected.
 */
package com.intellij.platform.split.connection.buffer.frame

class ControlFrameException(val expected: Class<out Frame>, val actual: Frame) :
  Exception("Expected ${expected.simpleName}, got $actual")
