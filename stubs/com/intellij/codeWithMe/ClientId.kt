// Stand-in for the platform client id: a value that names one connected client.
package com.intellij.codeWithMe

data class ClientId(val value: String)
