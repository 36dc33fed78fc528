/*
 * Single-method interface, so a lambda can receive each reported Throwable.
 */
package sdk.liveness.session

fun interface ErrorHandler {
    fun onError(throwable: Throwable)
}
