/*
 * Hands each emitted value to transform with downstream as receiver, so transform decides what, if
 * anything, downstream emits.
 */
package kim.jeonghyeon.client

import kotlinx.coroutines.flow.FlowCollector

class SourceTransformCollector(
    private val transform: suspend FlowCollector<Any?>.(Any?) -> Unit,
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        transform(downstream, value)
    }
}
