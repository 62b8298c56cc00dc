package com.intellij.platform.split.connection.state.socket.session

/** A client's session, held by its connection while the client has one. */
class ClientSession
