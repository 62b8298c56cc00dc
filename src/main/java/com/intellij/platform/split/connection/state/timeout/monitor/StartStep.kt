package com.intellij.platform.split.connection.state.timeout.monitor

import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private class StartStep(private val registry : ClientEntryRegistry) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope : CoroutineScope) {
		// starts the cleanup with the registry's lifetime and interval
		registry.scheduleCleanup(registry.lifetime)
	}
}
