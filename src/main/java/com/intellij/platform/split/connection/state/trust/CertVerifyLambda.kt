/*
 * Starts a certificate refresh in the given scope and, at the same time, runs the checker's
 * verifier on the certificates. It then returns the verification result paired with the refresh's
 * Deferred.
 */
package com.intellij.platform.split.connection.state.trust

import com.intellij.platform.split.connection.state.StringKeys
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

private class CertVerifyLambda(private val checker : CertChecker, private val certs : List<X509Certificate>) : suspend (CoroutineScope) -> Pair<StringKeys, Deferred<Unit>> {
	override suspend fun invoke(scope : CoroutineScope) : Pair<StringKeys, Deferred<Unit>> {
		val deferred = scope.async {
			refreshCertificates(checker)
		}
		try {
			val verified = checker.verifier(checker, certs)
			return verified to deferred
		}
		catch (e : Throwable) {
			// Cancelling here stops the refresh from outliving a failed verification.
			deferred.cancel()
			throw e
		}
	}
}
