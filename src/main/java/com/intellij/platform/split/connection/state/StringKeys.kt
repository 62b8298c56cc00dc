package com.intellij.platform.split.connection.state

/** Result of a certificate check (see `state.trust.CertChecker.verifier`). */
class StringKeys
