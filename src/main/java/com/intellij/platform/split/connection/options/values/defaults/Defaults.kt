package com.intellij.platform.split.connection.options.values.defaults

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How often the client entry registry runs its cleanup when no interval is given. */
val defaultInterval: Lazy<Duration> = lazyOf(1.minutes)

/** The bytes a client connection may hold before the cleanup removes it, when no quota is given. */
val defaultMaxSizeInBytes: Lazy<Long> = lazyOf(256L * 1024 * 1024)
