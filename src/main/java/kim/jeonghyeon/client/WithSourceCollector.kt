package kim.jeonghyeon.client

import kotlinx.coroutines.flow.FlowCollector

private class WithSourceCollector(
	private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {
	/**
	 * Forwards each value unchanged to the wrapped collector, with no filtering.
	 */
	override suspend fun emit(value: Any?) {
		collector.emit(value)
	}
}
