/*
 * Declares native helpers for copying, sampling and cropping YUV planes between byte arrays and
 * ByteBuffers. Their implementations come from the ozsdk library, which the init block loads the
 * first time ImageUtils is used.
 */
package com.zenmebex.liveness.sdk.media

import androidx.annotation.Keep
import java.nio.ByteBuffer

@Keep
internal object ImageUtils {

    @Keep
    external fun sampleNV12(to: ByteArray, from: ByteArray, width: Int, height: Int, sample: Int): Boolean

    @Keep
    external fun copyPlane(
        from: ByteArray,
        fromOffset: Int,
        fromRowStride: Int,
        fromPixelStride: Int,
        to: ByteBuffer,
        toRowStride: Int,
        toPixelStride: Int,
        width: Int,
        height: Int,
    ): Boolean

    @Keep
    external fun putPairsSwapped(to: ByteBuffer, position: Int, from: ByteArray, offset: Int, count: Int): Boolean

    @Keep
    external fun extractPlaneCropped(
        from: ByteBuffer,
        fromRowStride: Int,
        fromPixelStride: Int,
        fromLeft: Int,
        fromTop: Int,
        fromRight: Int,
        fromBottom: Int,
        to: ByteArray,
        toOffset: Int,
        toPixelStride: Int,
        toShift: Int,
    ): Boolean

    /**
     * If ozsdk cannot be found, loadLibrary throws UnsatisfiedLinkError and initializing
     * ImageUtils fails.
     */
    init {
        System.loadLibrary("ozsdk")
    }
}
