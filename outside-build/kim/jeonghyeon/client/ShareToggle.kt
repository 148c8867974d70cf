/*
 * Starts or stops forwarding a value flow into a shared Resource flow. Enabling launches a job in
 * the given scope and stores it in the shared reference; disabling cancels that stored job.
 */
package kim.jeonghyeon.client

import kim.jeonghyeon.type.AtomicReference
import kim.jeonghyeon.type.Resource
import kim.jeonghyeon.type.ResourceError
import kim.jeonghyeon.type.UnknownResourceError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map

private class ShareToggle(
	private val toShare: Flow<Any?>,
	private val job: AtomicReference<Job?>,
	private val scope: CoroutineScope,
	private val flow: MutableSharedFlow<Resource<*>>,
) {
	@Suppress("UNCHECKED_CAST")
	suspend operator fun invoke(enabled: Boolean) {
		if (enabled) {
			job.value = scope.launch {
				toShare
					.map { Resource.Success(it) as Resource<*> }
					.catch {
						emit(
							Resource.Error(
								if (it is ResourceError) it
								else UnknownResourceError(it)
							)
						)
					}.collect {
						flow.emit(it)
					}
			}
		} else {
			// Nothing is cancelled if no job was stored.
			job.value?.cancel()
			// Drop a replayed error so new subscribers don't receive a stale failure
			if (flow.replayCache.getOrNull(0)?.isError() == true) {
				flow.resetReplayCache()
			}
		}
	}
}
