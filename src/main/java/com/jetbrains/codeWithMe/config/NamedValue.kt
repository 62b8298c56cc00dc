/*
 * Declares a contract for types that expose a read-only string name.
 */
package com.jetbrains.codeWithMe.config

interface NamedValue {
    val name: String
}
