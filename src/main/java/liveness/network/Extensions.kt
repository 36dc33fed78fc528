/*
 * Adapters between coroutines and the SDK's callback types. A Job becomes a Cancellable, device
 * info becomes payload phone info, and wrapSuspension runs a suspend block on a background
 * dispatcher and reports its outcome to a listener.
 */
package liveness.network

import com.zenmebex.liveness.sdk.network.model.Payload
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import liveness.device.DeviceInfo
import app.errors.ApiError
import sdk.liveness.session.Cancellable
import sdk.liveness.session.ResultListener

/**
 * The labelled receiver is required, because a bare cancel() here would call this object's own
 * cancel and recurse.
 */
internal fun Job.toCancellable() = object : Cancellable {
    override fun cancel() {
        this@toCancellable.cancel()
    }
}

/**
 * The SDK version is a fixed literal, the same one ForensicsApi sends in its headers.
 */
internal fun DeviceInfo.toPhoneInfo() = Payload.MetaData.PhoneInfo(
    device = device(),
    versionAndroidSDK = systemVersion(),
    model = deviceName(),
    versionLivenessSDK = "6.3.6",
)

/**
 * Launched in GlobalScope, so the work is bound to no lifecycle and only the returned Cancellable
 * stops it.
 */
internal fun <T> wrapSuspension(
    suspension: suspend () -> T,
    listener: ResultListener<T>? = null,
    context: CoroutineDispatcher = Dispatchers.IO,
): Cancellable =
    GlobalScope.launch(context) {
        // Any failure other than cancellation reaches the listener only as an ApiError carrying the message; with no
        // listener, results and errors are dropped.
        runCatching { suspension() }
            .onSuccess { listener?.onSuccess(it) }
            .exceptionOrNull()
            ?.let { if (it is CancellationException) throw it; listener?.onError(ApiError(it.message)) }
    }.toCancellable()
