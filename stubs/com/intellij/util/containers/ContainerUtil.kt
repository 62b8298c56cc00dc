// Stand-in for the platform container factory: concurrent lists backed by CopyOnWriteArrayList.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic
  fun <T> createConcurrentList(): ConcurrentList<T> = CopyOnWriteConcurrentList()
}

private class CopyOnWriteConcurrentList<E>(
  private val list: CopyOnWriteArrayList<E> = CopyOnWriteArrayList(),
) : ConcurrentList<E>, MutableList<E> by list {
  override fun equals(other: Any?): Boolean = list == other
  override fun hashCode(): Int = list.hashCode()
  override fun toString(): String = list.toString()
}
