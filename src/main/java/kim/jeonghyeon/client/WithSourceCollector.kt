/*
 * Forwards every emitted value unchanged to the wrapped collector.
 */
package kim.jeonghyeon.client

import kotlinx.coroutines.flow.FlowCollector

internal class WithSourceCollector<T>(
	private val collector: FlowCollector<T>,
) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		collector.emit(value)
	}
}
