/*
 * Re-emits a source flow's values downstream, but turns each ExceptionOnFlow item back into a
 * thrown exception, which ends collection with that error.
 */
package kim.jeonghyeon.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TransformWithJobMappedFlow(private val source: Flow<Any?>): Flow<Any?> {

	override suspend fun collect(collector: FlowCollector<Any?>) {
		source.collect(object : FlowCollector<Any?> {
			override suspend fun emit(value: Any?) {
				if (value is ExceptionOnFlow) throw value.exception
				collector.emit(value)
			}
		})
	}

}
