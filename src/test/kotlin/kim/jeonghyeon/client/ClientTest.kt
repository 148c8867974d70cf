/*
 * Tests the view-model and flow closures and Deeplink matching, with no network involved. The
 * source transform is driven into a replaying shared flow, and the flow closures are used directly
 * as flow bodies.
 */
package kim.jeonghyeon.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientTest {
    /**
     * A replay of 3 lets the test read all three values after the launched work has already
     * emitted them.
     */
    private val withSource = MutableSharedFlow<Any?>(replay = 3)
    private val scope = CoroutineScope(Dispatchers.Default)
    private val closure = BaseViewModelWithSourceInlinedWithSourceClosure(withSource, scope, flowOf(1, 2, 3)) {
        emit((it as Int) * 10)
    }

    @Test
    fun sourceTransformStartsOnTrueAndEndsTheWaitingCoroutine() = runBlocking {
        // The test expects the calling coroutine itself to end cancelled once the transform has
        // been started.
        val waiting = launch { closure(true) }
        waiting.join()
        assertTrue(waiting.isCancelled)
        // withTimeout keeps the test from hanging if the values never come; 1, 2, 3 times 10 give
        // 10, 20, 30.
        assertEquals(listOf<Any?>(10, 20, 30), withTimeout(5000) { withSource.take(3).toList() })
        scope.cancel()
    }

    @Test
    fun sourceTransformDoesNothingOnFalse() = runBlocking {
        closure(false)
        assertTrue(isActive)
        // With false, no child job is started in the scope and nothing is emitted.
        assertEquals(0, scope.coroutineContext[Job]!!.children.count())
        assertTrue(withSource.replayCache.isEmpty())
    }

    @Test
    fun flowBodiesForwardAndTransform() = runBlocking {
        assertEquals(listOf(1, 2, 3), flow(FlowExWithSourceInlinedWithSourceClosure1x1x1(flowOf(1, 2, 3))).toList())
        val transform: suspend (FlowCollector<String>, Int) -> Unit = { collector, value -> collector.emit("#$value") }
        assertEquals(
            listOf("#1", "#2"),
            flow(FlowExWithSourceInvokeSuspendInlinedTransformClosure1x1x1(flowOf(1, 2), transform)).toList()
        )
    }

    @Test
    fun deeplinkMatchesByPathPrefix() {
        val deeplink = Deeplink("app://home", BaseViewModel::class) { BaseViewModel() }
        assertTrue(deeplink.matches("app://home/1"))
        assertFalse(deeplink.matches("app://settings"))
    }
}
