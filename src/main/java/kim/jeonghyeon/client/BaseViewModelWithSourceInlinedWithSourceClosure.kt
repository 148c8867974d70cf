/*
 * Makes a suspend function object that, when called with true, launches a job in scope that
 * collects source through transform and emits every result into withSource, then cancels the
 * caller's coroutine context. The transforming flow comes from SourceTransformLambda, which routes
 * each source value through a SourceTransformCollector.
 */
package kim.jeonghyeon.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class BaseViewModelWithSourceInlinedWithSourceClosure(
    private val withSource: MutableSharedFlow<Any?>,
    private val scope: CoroutineScope,
    private val source: Flow<Any?>,
    private val transform: suspend FlowCollector<Any?>.(Any?) -> Unit
) : suspend (Boolean) -> Unit {

    /**
     * true 를 받으면 source 를 변환해서 withSource 로 내보내는 작업을 scope 에서 시작함
     */
    override suspend operator fun invoke(shouldRun: Boolean) {
        // Passing false does nothing and leaves the calling coroutine running.
        if (shouldRun) {
            scope.launch {
                SourceTransformLambda(source, transform)
                    .transformed()
                    .collect(withSource)
            }
            // 코루틴작업 종료
            currentCoroutineContext().cancel()
        }
    }
}
