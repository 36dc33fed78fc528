/*
 * Turns a YUV camera frame into a float TensorImage. It picks a power-of-two subsampling step and
 * copies the frame's bytes, subsampled when needed, into a RenderScript input allocation. It then
 * runs the shared YUV-to-RGB intrinsic into a cached output bitmap and resizes and rotates a copy
 * of that bitmap with the TensorFlow Lite processor. The RenderScript context and intrinsic live
 * in the companion and serve every instance. Each instance keeps its own buffers and released flag
 * under its own monitor.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.Rot90Op
import kotlin.concurrent.thread

/**
 * Converts camera frames to tensor images with RenderScript.
 */
internal class RenderScriptYuvConverter {

    /**
     * Kotlin's default lazy is synchronized, so a caller that reaches the script while the preload
     * thread is still creating it blocks and gets the same instance instead of building a second
     * one.
     */
    companion object {
        // Creates the YUV to RGB script on a background thread.
        private val preloadLazy = lazy<Unit> {
            thread { scriptYuvToRgb }
        }

        private val renderScriptLazy = lazy {
            RenderScript.create(CoreInternal.context.applicationContext)
        }

        private val yuvToRgbLazy = lazy {
            renderScript.let { ScriptIntrinsicYuvToRGB.create(it, Element.U8_4(it)) }
        }

        private val renderScript: RenderScript
            get() = renderScriptLazy.value

        private val scriptYuvToRgb: ScriptIntrinsicYuvToRGB
            get() = yuvToRgbLazy.value

        private fun ensurePreloaded() = preloadLazy.value

        fun preload() = ensurePreloaded()
    }

    enum class Rotation(val degrees: Int, private val swap: Boolean) {
        R90(90, true),
        R270(270, true)
    }

    /**
     * Read and written only under this instance's lock; once it is set, release does nothing more
     * and conversions return null.
     */
    private var released = false

    private var scratchBytes: ByteArray? = null
    private var inputAllocation: Allocation? = null
    private var outputPair: Pair<Allocation, Bitmap>? = null
    private var outputTriple: Triple<Allocation, Bitmap, Canvas>? = null
    private var inputBytesPair: Pair<Allocation?, ByteArray>? = null

    private class ReleasedException : Exception()

    fun release() {
        synchronized(this) {
            if (released) return
            released = true

            inputAllocation?.destroy()
            inputAllocation = null

            outputPair?.let { it.first.destroy(); it.second.recycle() }
            outputPair = null

            outputTriple?.let { it.first.destroy(); it.second.recycle() }
            outputTriple = null

            inputBytesPair?.first?.destroy()
            inputBytesPair = null
        }
    }

    /**
     * Converts image in NV21 format to a [TensorImage] resized to [targetSize] and rotated per [orientation].
     * Returns null once the converter is released.
     */
    fun convertToTensor(
        image: YuvFrame,
        targetSize: Size,
        orientation: Rotation,
    ): TensorImage? {
        return try {
            // Integer division, so a frame smaller than the target gives 0; takeHighestOneBit of 0
            // is 0 with 32 trailing zeros, which fails the 0..30 check and falls back to no
            // subsampling.
            val sideRatio = maxOf(image.width, image.height) /
                    maxOf(targetSize.width, targetSize.height)
            // Largest power-of-two downscale, halved until both dimensions divide evenly.
            val subSampleSteps = sideRatio.takeHighestOneBit().countTrailingZeroBits()
                .takeIf { it in 0..30 }
                ?.let { maxShift -> generateSequence(maxShift) { (it / 2).takeIf { half -> half > 0 } } }
                ?.firstOrNull {
                    // Step s needs the width divisible by 2^(s+2) and the height by 2^(s+1);
                    // 1280x720 to 320x240 gives ratio 4 and maxShift 2, and 1280 % 16 and 720 % 8
                    // are both 0, so s is 2 and the input becomes 320x180.
                    image.width % (1 shl (it + 2)) == 0 && image.height % (1 shl (it + 1)) == 0
                }
                ?: 0
            val size = Size(image.width shr subSampleSteps, image.height shr subSampleSteps)
            // Builds the NV21 bytes before taking the lock.
            image.nv21
            val rgb: Bitmap = synchronized(this) {
                if (released) throw ReleasedException()
                // Full-size luma plus half as many interleaved chroma bytes, so 320x180 gives
                // 86400.
                val dataSize = size.width * size.height * 3 / 2
                val data = run {
                    val allocation = inputAllocation
                    // Reused only while its element count matches; otherwise the old allocation is
                    // destroyed before a new one replaces it.
                    if (allocation != null && allocation.type.x == dataSize) allocation
                    else {
                        inputAllocation?.destroy()
                        Allocation.createSized(renderScript, Element.U8(renderScript), dataSize)
                            .also { inputAllocation = it }
                    }
                }
                if (subSampleSteps > 0) {
                    val workspace = scratchBytes.takeIf { it != null && it.size == dataSize }
                        ?: dataSize.let { ByteArray(it).also { scratchBytes = it } }
                    image.nv21.sampleNv12(
                        workspace, image.width, image.height, subSampleSteps
                    )
                    data.copyFrom(workspace)
                } else {
                    data.copyFrom(image.nv21)
                }
                val (alloc, bitmap) = outputPair.takeIf { it != null && it.second.run { width == size.width && height == size.height } }
                    ?: run {
                        outputPair?.let { it.first.destroy(); it.second.recycle() }
                        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                            .let { bitmap -> Allocation.createFromBitmap(renderScript, bitmap) to bitmap }
                            .also { outputPair = it }
                    }
                // The intrinsic is shared by all instances, so setting its input and running it
                // must not interleave with another converter's call.
                synchronized(scriptYuvToRgb) {
                    scriptYuvToRgb.setInput(data)
                    scriptYuvToRgb.forEach(alloc)
                }
                alloc.copyTo(bitmap)
                // The copy stays valid after the cached bitmap is overwritten by the next call or
                // recycled by release.
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }
            val rotate = when (orientation) {
                // Rot90Op turns counter-clockwise by its count of quarter turns, so negative
                // counts turn clockwise.
                Rotation.R90 -> Rot90Op(-1)
                Rotation.R270 -> Rot90Op(-3)
            }
            // Resizing runs before the quarter turn, so the final tensor has the target's width
            // and height swapped.
            ImageProcessor.Builder()
                .add(ResizeOp(targetSize.height, targetSize.width, ResizeOp.ResizeMethod.BILINEAR))
                .add(rotate)
                .build()
                .process(TensorImage(DataType.FLOAT32).also { it.load(rgb) })
        } catch (e: ReleasedException) {
            null
        }
    }
}
