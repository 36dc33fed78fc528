/*
 * Downloads images over HTTP with OkHttp and decodes them into bitmaps. Each request is enqueued
 * asynchronously, and its callback completes a CompletableDeferred that the suspending methods
 * await, which bridges the callback into coroutines. Download and decode failures are broadcast as
 * errors through PushBroadcastReceiver with the configured permissions prefix, and the result is
 * null. A thumbnail then falls back to the app icon.
 */
package com.elvevan.android.push_lite.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.graphics.drawable.IconCompat
import com.elvevan.android.push_lite.PushBroadcastReceiver
import com.elvevan.android.push_lite.image.entity.ThumbnailImage
import com.elvevan.android.push_lite.image.entity.ThumbnailImage.ThumbnailIconCompat
import com.elvevan.android.push_lite.image.entity.ThumbnailImage.ThumbnailIconId
import com.elvevan.android.push_lite.repo.config.Configuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class RemoteImageSource(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val configuration: Configuration
) : ImageLoadingSource {

    /**
     * Each callback branch completes the deferred with a bitmap or null, so the awaiting caller
     * resumes. Cancelling that caller leaves the enqueued call running.
     */
    private fun loadBitmapAsync(url: String): Deferred<Bitmap?> {
        val deferredRequest = CompletableDeferred<Bitmap?>()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        okHttpClient
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    sendError("Error while image downloading. ${e.message}")
                    deferredRequest.complete(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response and its body on both branches after reading.
                    response.use {
                        val body = response.body
                        if (body != null && response.isSuccessful) {
                            val bitmap = BitmapFactory.decodeStream(body.byteStream())
                            // A body that isn't a decodable image yields null, which is reported
                            // and still delivered.
                            if (bitmap == null) sendError("Bitmap from url $url is null")
                            deferredRequest.complete(bitmap)
                        } else {
                            // Covers a non-2xx status or a missing body.
                            sendError(
                                "Error while image downloading with url: $url. " +
                                    "Body: $body, response: $response"
                            )
                            deferredRequest.complete(null)
                        }
                    }
                }
            })
        return deferredRequest
    }

    /**
     * Every message gets the same download-error prefix added here.
     */
    private fun sendError(message: String) {
        PushBroadcastReceiver.sendError(
            context,
            configuration.permissionsPrefix,
            "Error while image downloading. $message"
        )
    }

    override suspend fun loadBitmap(name: String) = loadBitmapAsync(name).await()

    override suspend fun loadThumbnail(name: String): ThumbnailImage {
        // Any failed download yields the app's icon resource instead of an error.
        return loadBitmapAsync(name).await()?.let { ThumbnailIconCompat(IconCompat.createWithBitmap(it)) }
            ?: run {
                ThumbnailIconId(context.applicationInfo.icon)
            }
    }
}
