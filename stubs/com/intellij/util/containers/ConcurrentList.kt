// Stand-in for the platform concurrent list type: a mutable list safe for concurrent use and iteration.
package com.intellij.util.containers

interface ConcurrentList<E> : MutableList<E>
