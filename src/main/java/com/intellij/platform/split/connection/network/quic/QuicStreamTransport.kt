package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.state.ReactiveProperty
import java.util.concurrent.BlockingDeque

/** A byte stream over QUIC: what is put on [toSendQueue] (followed by a [wakeupQueue] entry) goes to the peer, what it sends arrives on [receivedQueue]. */
abstract class QuicStreamTransport {
  abstract val name: String
  abstract val connected: ReactiveProperty
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  /**
   * An entry here wakes the sender to drain toSendQueue; adding data without it may leave the data
   * unsent.
   */
  abstract val wakeupQueue: BlockingDeque<Boolean>
}
