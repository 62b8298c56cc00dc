// Stand-in for the rd adviseWithPrev: hands each handler call the value seen before (absent for the first call).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

private class Present<out T>(override val asNullable: T) : IOptional<T>

private object Absent : IOptional<Nothing> {
  override val asNullable: Nothing? get() = null
}

fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: IOptional<T>, cur: T) -> Unit) {
  val lock = Any()
  var prev: IOptional<T> = Absent
  advise(lifetime) { cur ->
    val before = synchronized(lock) {
      val p = prev
      prev = Present(cur)
      p
    }
    handler(before, cur)
  }
}
