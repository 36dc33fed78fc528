package app.background

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs the SDK's work off the main thread and its callbacks on it.
 */
object BackgroundTasks {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool()

    /**
     * Runs background on a worker thread, then done with its result on the main thread.
     */
    fun <T> execute(background: () -> T, done: (T) -> Unit) {
        executor.execute {
            val result = background()
            mainHandler.post { done(result) }
        }
    }

    fun runDelayed(delayMs: Long, block: () -> Unit) {
        mainHandler.postDelayed(block, delayMs)
    }

    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
