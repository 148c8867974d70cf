package kim.jeonghyeon.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

class SourceTransformLambda(
    private val sourceFlow: Flow<Any?>,
    private val transform: suspend FlowCollector<Any?>.(Any?) -> Unit
) {

    /**
     * source 의 각 값을 transform 에 넘겨서 나온 값들을 내보내는 Flow
     */
    fun transformed(): Flow<Any?> = flow {
        sourceFlow.collect(SourceTransformCollector(transform, this))
    }
}
