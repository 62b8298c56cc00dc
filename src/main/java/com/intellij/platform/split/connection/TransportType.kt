package com.intellij.platform.split.connection

/** The kinds of transport the connection layer can build; [stringId] names one in attempt names. */
enum class TransportType(val stringId: String) {
  /**
   * Each stringId appears in attempt names, so changing one changes those names.
   */
  SOCKET("socket"),
  QUIC("quic"),
  TURN("turn"),
}
