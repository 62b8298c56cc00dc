/*
 * Gives the frame factory the shorter name Frames for transport code.
 */
package com.intellij.platform.split.connection.transport.protocol.frames

typealias Frames = com.intellij.platform.split.connection.buffer.frame.FrameFactory
