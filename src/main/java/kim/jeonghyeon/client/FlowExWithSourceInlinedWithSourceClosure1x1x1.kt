package kim.jeonghyeon.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `flow { }` 본문: [upstream]을 collect하면서, 받은 [FlowCollector]를 감싼 collector로 값을 넘긴다.
 */
class FlowExWithSourceInlinedWithSourceClosure1x1x1<T>(
    private val upstream: Flow<T>,
) : suspend (FlowCollector<T>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<T>) {
        upstream.collect(WithSourceCollector(collector))
    }
}
