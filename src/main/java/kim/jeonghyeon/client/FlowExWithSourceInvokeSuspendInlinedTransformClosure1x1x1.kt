package kim.jeonghyeon.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `flow { }` 본문: [upstream]의 각 항목을 받은 [FlowCollector]와 함께 [transform]에 넘긴다.
 */
class FlowExWithSourceInvokeSuspendInlinedTransformClosure1x1x1<T, R>(
    private val upstream: Flow<T>,
    private val transform: suspend (FlowCollector<R>, T) -> Unit,
) : suspend (FlowCollector<R>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<R>) {
        upstream.collect { value -> transform(collector, value) }
    }
}
