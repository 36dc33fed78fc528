/*
 * Builds, once per frame, a packed array from a YUV_420_888 Image's crop rectangle: luma first,
 * then interleaved chroma, plus a flag saying whether V comes first. When the crop is the whole
 * frame and the chroma planes prove to be views of one interleaved buffer, bulk reads copy it as
 * is. Otherwise each plane goes through the native cropping helper into V-first order. writeTo
 * copies those bytes back into another Image's planes.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.ImageFormat
import android.media.Image
import kotlin.experimental.inv

/**
 * Wrapper for Image providing NV21 [ByteArray].
 */
class YuvFrame(
    val image: Image,
    private val reusableBuffer: ReusableBuffer,
) {
    /**
     * No locking, and the relative buffer gets advance plane positions, so the first read must
     * come from one thread only.
     */
    private val lazyPlanes = lazy(LazyThreadSafetyMode.NONE) {
        require(image.format == ImageFormat.YUV_420_888) {
            "Illegal image format: ${image.format}"
        }
        val rect = image.cropRect
        val width = rect.width()
        val height = rect.height()

        val planes = image.planes
        val y = width * height
        val uv = y / 2
        val bytes = reusableBuffer.bytesOfSize(y * 3 / 2)
        val sequential = rect.left == 0 && rect.top == 0 &&
                width == image.width && height == image.height
        val layout =
            planes[0].rowStride == width && planes[0].pixelStride == 1 &&
            planes[1].rowStride == width && planes[1].pixelStride == 2 &&
            planes[2].rowStride == width && planes[2].pixelStride == 2
        // Direct field copying for supported YUV_420_888 formats.
        if (sequential && layout && planes[2].planesShareMemory(planes[1])) {
            planes[0].buffer.get(bytes, 0, y)
            planes[2].buffer.get(bytes, y, 1)
            planes[1].buffer.get(bytes, y + 1, uv.dec())
            return@lazy bytes to true
        }
        // The mirror case, U before V, leaves chroma U-first and reports false.
        if (sequential && layout && planes[1].planesShareMemory(planes[2])) {
            planes[0].buffer.get(bytes, 0, y)
            planes[1].buffer.get(bytes, y, 1)
            planes[2].buffer.get(bytes, y + 1, uv.dec())
            return@lazy bytes to false
        }
        // Plane by plane copy for cropped or other layouts.
        planes[0].copyPlaneCropped(bytes, 0, 1, 0, rect)
        planes[1].copyPlaneCropped(bytes, y + 1, 2, 1, rect)
        planes[2].copyPlaneCropped(bytes, y, 2, 1, rect)
        bytes to true
    }
    val nv21 get() = lazyPlanes.value.first
    val isVuOrder get() = lazyPlanes.value.second
    val height get() = image.cropRect.height()
    val width get() = image.cropRect.width()
    val timestampMicros: Long get() = image.timestamp / 1000 // Image.timestamp is in nanoseconds; this converts it to microseconds.

    fun writeTo(target: Image) {
        val data = nv21
        val w = image.cropRect.width()
        val h = image.cropRect.height()
        data.copyToPlane(0, w, 1, target.planes[0], w, h)
        val shift = w * h
        val sw = w / 2
        val sh = h / 2
        // Source chroma rows are w bytes of pairs, with the first byte of each pair at shift.
        if (isVuOrder) {
            data.copyToPlane(shift + 1, w, 2, target.planes[1], sw, sh)
            data.copyToPlane(shift, w, 2, target.planes[2], sw, sh)
        } else {
            data.copyToPlane(shift, w, 2, target.planes[1], sw, sh)
            data.copyToPlane(shift + 1, w, 2, target.planes[2], sw, sh)
        }
    }

    // Writes an inverted byte into this plane and checks whether the other plane sees it.
    private fun Image.Plane.planesShareMemory(plane: Image.Plane): Boolean {
        if (buffer.get(1) != plane.buffer.get(0)) return false
        var ok = false
        val v = buffer.get(1)
        // inv flips every bit, so only shared memory can produce a match; a failed write, such as
        // on a read-only buffer, leaves the result false, and the original byte is restored either
        // way.
        val inverted = v.inv()
        try {
            buffer.put(1, inverted)
            ok = plane.buffer.get(0) == inverted
        } catch (e: Exception) {
        } finally {
            try {
                buffer.put(1, v)
            } catch (e: Exception) {
            }
        }
        return ok
    }

    class ReusableBuffer {
        private var data: ByteArray? = null

        fun bytesOfSize(size: Int): ByteArray {
            return data
                .takeIf { it?.size == size } ?: ByteArray(size).also { data = it }
        }
    }
}
