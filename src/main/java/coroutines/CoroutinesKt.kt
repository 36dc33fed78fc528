/*
 * Starts coroutines through the cancellable dispatched resume path. Each starter intercepts the
 * continuation so that it goes to its dispatcher, then resumes it with Unit. Any exception thrown
 * during that start is reported to the completion and then rethrown by the helper.
 */
package coroutines

import internals.DispatchedContinuations
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

// Resumes the completion with the failure, then rethrows it to the caller.
private fun Continuation<*>.resumeWithException(exception: Throwable): Nothing {
    resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Starts a continuation that already exists; the completion sees only failures raised while it is
 * being dispatched.
 */
internal fun Continuation<Unit>.startCoroutineCatching(completion: Continuation<*>) {
    try {
        DispatchedContinuations.resumeCancellableWith(this.intercepted(), Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created without interception so that intercepted() can wrap it, and
        // onCancellation is passed on to the resume.
        DispatchedContinuations.resumeCancellableWith(
            createCoroutineUnintercepted(receiver, completion).intercepted(),
            Result.success(Unit), onCancellation
        )
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
