/*
 * Single-method interface, so a Kotlin lambda can serve as cancel.
 */
package sdk.liveness.session

fun interface Cancellable {
    fun cancel()
}
