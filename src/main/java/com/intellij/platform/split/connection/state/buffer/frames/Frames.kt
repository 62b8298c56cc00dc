/*
 * Re-exports the frame types and factory from the buffer.frame package through type aliases, so
 * code in this package can name them without importing that package.
 */
package com.intellij.platform.split.connection.state.buffer.frames

typealias Frame = com.intellij.platform.split.connection.buffer.frame.Frame
typealias ControlFrame = com.intellij.platform.split.connection.buffer.frame.ControlFrame
typealias TransportFrame = com.intellij.platform.split.connection.buffer.frame.TransportFrame
typealias DataFrame = com.intellij.platform.split.connection.buffer.frame.DataFrame
typealias AckFrame = com.intellij.platform.split.connection.buffer.frame.AckFrame
typealias FrameFactory = com.intellij.platform.split.connection.buffer.frame.FrameFactory
