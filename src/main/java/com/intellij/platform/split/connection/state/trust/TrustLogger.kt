/*
 * Top-level logger whose category comes from the CertChecker class.
 */
package com.intellij.platform.split.connection.state.trust

import com.intellij.openapi.diagnostic.Logger

@Suppress("unused")
val logger : Logger = Logger.getInstance(CertChecker::class.java)
