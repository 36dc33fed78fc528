/*
 * Routes coroutine tasks into the shared default scheduler, and builds a parallelism-limited
 * wrapper only for limits below that scheduler's maximum pool size.
 */
package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.checkParallelism
import kotlinx.coroutines.scheduling.BlockingContext
import kotlinx.coroutines.scheduling.DefaultScheduler
import kotlinx.coroutines.scheduling.MAX_POOL_SIZE
import kotlin.coroutines.CoroutineContext

// Hands every task to the shared scheduler as possibly blocking work.
internal object MainDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, runnable: Runnable) {
        DefaultScheduler.dispatchWithContext(runnable, BlockingContext, false)
    }

    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        parallelism.checkParallelism()
        // A limit at or above the pool maximum can never bind, so no wrapper is built.
        if (parallelism >= MAX_POOL_SIZE) {
            return this
        }
        return super.limitedParallelism(parallelism)
    }
}
