/*
 * Once enabled, collects an upstream flow in a given scope and launches a transform job per value
 * that emits into a shared result flow, wrapping failures as ExceptionOnFlow; the job policy
 * decides how new values meet a running job.
 */
package kim.jeonghyeon.client

import kim.jeonghyeon.type.atomic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

internal class TransformWithJobLambda(
	private val upstream: Flow<Any?>,
	private val scope: CoroutineScope,
	private val result: MutableSharedFlow<Any?>,
	private val jobPolicy: FlowJobPolicy,
	private val transformData: suspend FlowCollector<Any?>.(data: Any?) -> Unit,
) {
	suspend operator fun invoke(enabled: Boolean) {
		if (!enabled) return

		// Holds the most recently launched transform job, which the policy checks below read when
		// the next upstream value arrives.
		val job = atomic<Job?>(null)

		scope.launch {
			upstream.catch { e -> result.emit(ExceptionOnFlow(e)) }.collect {
				if (jobPolicy == FlowJobPolicy.CANCEL_RUNNING) job.value?.cancel()
				// Under IN_IDLE a value that arrives while a transform is still running is
				// dropped, not queued.
				if (jobPolicy == FlowJobPolicy.IN_IDLE && job.value?.isActive == true) return@collect

				job.value = scope.launch {
					try {
						transformData(result, it)
					} catch (e: CancellationException) {
						// a transform cancelled by a newer value is not a failure
						throw e
					} catch (e: Throwable) {
						result.emit(ExceptionOnFlow(e))
					}
				}
			}
		}

		// once enabled, stop the coroutine that is waiting for the signal
		coroutineContext.cancel()
	}
}
