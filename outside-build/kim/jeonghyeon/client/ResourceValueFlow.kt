/*
 * Unwraps a stream of Resource values, emitting each success's value to the downstream collector.
 */
package kim.jeonghyeon.client

import kim.jeonghyeon.type.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

private class ResourceValueFlow(
	private val upstream: Flow<Resource<*>>,
) : Flow<Any?> {
	override suspend fun collect(collector: FlowCollector<Any?>) {
		upstream.collect {
			// Any non-success ends collection by throwing its error.
			when (it) {
				is Resource.Success -> collector.emit(it.value)
				else -> throw it.error()
			}
		}
	}
}
