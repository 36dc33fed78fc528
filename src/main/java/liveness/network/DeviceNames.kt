/*
 * Mutable global strings the request interceptor journals as session ids.
 */
package liveness.network

internal object DeviceNames {
    var model: String? = null
    var brand: String? = null
}
