// Stand-in for the rd reactive interfaces: sources of values that handlers subscribe to for a lifetime.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
  /** Calls [handler] with each value until [lifetime] ends. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

/** A source with a current value; [advise] delivers the current value first, then [change]. */
interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T)
}

/** A value that may be absent. */
interface IOptional<out T> {
  val asNullable: T?
}
