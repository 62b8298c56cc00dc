// Stand-in for the platform text formats: a duration as readable text, e.g. "1 h 5 m 3 s 20 ms".
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  @JvmStatic
  fun formatDuration(duration: Duration): String {
    if (duration.isNegative) return "-" + formatDuration(duration.negated())
    val parts = listOf(
      duration.toDaysPart() to "d",
      duration.toHoursPart().toLong() to "h",
      duration.toMinutesPart().toLong() to "m",
      duration.toSecondsPart().toLong() to "s",
      duration.toMillisPart().toLong() to "ms",
    ).filter { it.first != 0L }
    return if (parts.isEmpty()) "0 ms" else parts.joinToString(" ") { "${it.first} ${it.second}" }
  }
}
