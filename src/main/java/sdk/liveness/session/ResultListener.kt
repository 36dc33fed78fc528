/*
 * Receives an operation's outcome: a typed result on success, or an ApiError.
 */
package sdk.liveness.session

import app.errors.ApiError

interface ResultListener<T> {
    fun onSuccess(result: T)

    fun onError(error: ApiError)
}
