package com.intellij.platform.split.connection.state.timeout.monitor

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.state.socket.session.ClientSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A client known to [ClientEntryRegistry]: its [connection] and when it was last seen (null while not tracked). */
class ClientEntry(val connection: ClientConnection) {
  /**
   * Volatile, so a write made on one thread is seen by readers on other threads.
   */
  @Volatile
  var lastSeenAt: Long? = null
}

/** A client's connection; its [wire] lives within the given lifetime until the connection closes. */
class ClientConnection(clientId: ClientId, key: String, name: String, session: ClientSession?, lifetime: Lifetime) {
  /**
   * The lifetime is nested, so [ClientConnectionInfo.close] ends this wire alone, and ending the
   * outer lifetime ends it too.
   */
  val wire: ClientWire = ClientWire(lifetime.createNested())
  val info: ClientConnectionInfo = ClientConnectionInfo(clientId, key, name, session, wire)
}

class ClientConnectionInfo(
  val clientId: ClientId,
  val key: String,
  val name: String,
  val session: ClientSession?,
  private val wire: ClientWire,
) {
  /** The bytes the connection holds; its owner keeps this up to date. */
  @Volatile
  var sizeInBytes: Long = 0

  /** Closes the connection: its wire ends. */
  fun close() {
    // The outer lifetime passed to ClientConnection keeps running.
    wire.lifetime.terminate()
  }
}

class ClientWire(val lifetime: LifetimeDefinition)
