/*
 * Checks that config types decode with kotlinx.serialization from hand-written JSON, equal the
 * expected objects and survive an encode and decode round trip. defaultJson reads standard JSON
 * and skips unknown keys. lenientJson also accepts unquoted keys and values. A missing field with
 * no default makes decoding fail.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.SerializationConfig.defaultJson
import com.jetbrains.codeWithMe.config.SerializationConfig.lenientJson
import com.jetbrains.codeWithMe.pki.CertificatePathValidator
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.SerializationException

class ConfigJsonTest {
  /**
   * Covers nested objects, a list of strings, a set and a list of enum names, and URI strings.
   */
  private val clientJson = """
    {"name": "client", "clientUrl": "https://downloads.test/client.tar.gz", "jreUrl": "file:/opt/jre",
     "launcher": {"command": "bin/run.sh", "arguments": ["-v"]}, "flags": ["SECURE", "RELAYED"],
     "platforms": ["LINUX", "MACOS"], "guard": {"value": "/opt/client", "checksum": "ab12"}}
  """

  @Test
  fun `config types decode from hand-written JSON and round-trip`() {
    val client = defaultJson.decodeFromString<ClientConfig>(clientJson)
    assertEquals(ClientConfig(
      name = "client", clientUrl = URI("https://downloads.test/client.tar.gz"), jreUrl = URI("file:/opt/jre"),
      launcher = Launcher("bin/run.sh", listOf("-v")), flags = setOf(ConnectionFlag.SECURE, ConnectionFlag.RELAYED),
      platforms = listOf(Platform.LINUX, Platform.MACOS), guard = Guard("/opt/client", "ab12"),
    ), client)
    assertEquals(client, defaultJson.decodeFromString(defaultJson.encodeToString(client)))
    // The first 46 characters are "client" (6), then "null" (4) for a field absent from the JSON,
    // then the 36-character client URL, all with no separators.
    assertEquals("clientnullhttps://downloads.test/client.tar.gz", client.toString().substring(0, 46))

    // Only the lenient instance accepts these unquoted keys and string values.
    val connection = lenientJson.decodeFromString<ConnectionConfig>(
      "{userName: bob, displayName: Bob, kind: REMOTE, sourcePath: {value: src}, targetPath: {value: dst}, temporary: true}"
    )
    // Fields not present in the JSON take their constructor defaults.
    assertEquals(ConnectionConfig("bob", "Bob", ConnectionKind.REMOTE, sourcePath = Guard("src"), targetPath = Guard("dst"),
                                  temporary = true), connection)
    assertEquals(connection, lenientJson.decodeFromString(lenientJson.encodeToString(connection)))

    assertEquals("", StringTable.fourthString + CertificatePathValidator.VERSION)
  }

  @Test
  fun `an unknown key is ignored`() {
    // Puts an extra key, whose value is a nested object holding an array, at the start; the
    // decoded result is unchanged.
    val withUnknown = clientJson.replaceFirst("{", """{"colour": {"shade": [1, 2]}, """)
    assertEquals(defaultJson.decodeFromString<ClientConfig>(clientJson), defaultJson.decodeFromString(withUnknown))
  }

  @Test
  fun `a missing required field fails`() {
    val withoutJre = clientJson.replace(""""jreUrl": "file:/opt/jre",""", "")
    // Removing jreUrl leaves a field with no value and no default, so decoding throws
    // SerializationException.
    assertFailsWith<SerializationException> { defaultJson.decodeFromString<ClientConfig>(withoutJre) }
  }
}
