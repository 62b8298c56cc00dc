/*
 * Reads attributes of ice4j messages for the TURN client. Required ones are looked up by type and
 * cast, throwing TurnError when absent or of another class. Realm and error code come back null
 * when missing.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.DataAttribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

/**
 * Reads the TURN attributes of a received message; a missing required attribute is a [TurnError].
 */
object TurnAttributeCollector {
  /** The LIFETIME of an allocation, in seconds. */
  fun getLifetime(message: Message): Int = required<LifetimeAttribute>(message, Attribute.LIFETIME).lifetime

  /** An XOR-MAPPED-ADDRESS, XOR-RELAYED-ADDRESS or XOR-PEER-ADDRESS, with the XOR undone. */
  fun getXorAddress(message: Message, type: Char): TransportAddress =
    required<XorMappedAddressAttribute>(message, type).getAddress(message.transactionID)

  /**
   * The DATA of a Data indication: the payload the peer sent.
   */
  fun getData(message: Message): ByteArray = required<DataAttribute>(message, Attribute.DATA).data

  fun getNonce(message: Message): ByteArray = required<NonceAttribute>(message, Attribute.NONCE).nonce

  /**
   * Null leads updateCredentials to keep the current realm, or to fail if none is set.
   */
  fun getRealm(message: Message): ByteArray? = (message.getAttribute(Attribute.REALM) as? RealmAttribute)?.realm

  fun getErrorCode(message: Message): Char? = (message.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute)?.errorCode

  fun describeError(message: Message): String {
    // Prints the numeric code and reason phrase, e.g. 438 followed by the server's phrase.
    val error = message.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute ?: return "no ERROR-CODE"
    return "${error.errorCode.code} ${error.reasonPhrase}"
  }

  /**
   * The failure names the attribute type in hex.
   */
  private inline fun <reified T : Attribute> required(message: Message, type: Char): T =
    message.getAttribute(type) as? T ?: throw TurnError("missing attribute 0x${type.code.toString(16)}")
}
