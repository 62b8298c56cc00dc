// Stand-in for the rd printToString: a readable text of any value, null and arrays included.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = when (this) {
  null -> "<null>"
  is Array<*> -> contentDeepToString()
  is ByteArray -> contentToString()
  is IntArray -> contentToString()
  is LongArray -> contentToString()
  else -> toString()
}
