package com.intellij.platform.split.connection.state.trust

import com.intellij.platform.split.connection.state.StringKeys
import java.security.cert.X509Certificate

/** Checks a certificate chain with [verifier]; [refresh] reloads what the check relies on. */
class CertChecker(
  val verifier: suspend (CertChecker, List<X509Certificate>) -> StringKeys,
  internal val refresh: suspend () -> Unit,
)

/**
 * Lets callers outside this module run the internal [CertChecker.refresh].
 */
suspend fun refreshCertificates(checker: CertChecker) {
  checker.refresh()
}
