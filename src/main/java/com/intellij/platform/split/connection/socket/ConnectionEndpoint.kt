/*
 * Declares an endpoint class that has no members or behaviour.
 */
package com.intellij.platform.split.connection.socket

class ConnectionEndpoint
