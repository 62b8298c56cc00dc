/*
 * Exception with an optional message; @JvmOverloads adds a no-argument Java constructor.
 */
package com.intellij.platform.split.connection.state.timeout.monitor

class CertException @JvmOverloads constructor(message : String? = null) : Exception(message)
