/*
 * Kotlin wrappers around native ImageUtils routines; each checks array bounds and that buffers are
 * direct before the call, and turns a false native result into a RuntimeException.
 */
@file:JvmName("YuvPlaneCopier")

package com.zenmebex.liveness.sdk.media

import android.graphics.Rect
import android.media.Image
import java.nio.Buffer
import java.nio.ByteBuffer

fun ByteArray.copyToPlane(
    offset: Int,
    rowSize: Int,
    pixelStride: Int,
    target: Image.Plane,
    targetWidth: Int,
    targetHeight: Int,
) {
    // Index of the last byte read plus one; chroma of 640x480 at offset 307201, row 640, stride 2,
    // 320x240 gives 460800, exactly the NV21 size.
    val minSource = offset + (targetHeight - 1) * rowSize +
            (targetWidth - 1) * pixelStride + 1
    require(this.size >= minSource) { "Invalid source array size" }
    require(target.buffer.isDirect) { "Non-direct target buffer" }
    if (!ImageUtils.copyPlane(
            this, offset, rowSize, pixelStride,
            target.buffer, target.rowStride, target.pixelStride, targetWidth, targetHeight
        )
    ) throw RuntimeException("JNI error")
}

fun Image.Plane.copyPlaneCropped(
    target: ByteArray,
    offset: Int,
    pixelStride: Int,
    extraShift: Int, // 1 for the half-resolution chroma planes.
    crop: Rect,
) {
    require(buffer.isDirect) { "Non-direct source buffer" }
    val tx = crop.width() shr extraShift
    val ty = crop.height() shr extraShift
    // Same bound on the packed target; the U plane of a 640x480 crop at offset 307201, stride 2,
    // shift 1 ends at 460800.
    val minTarget = offset + (tx * ty - 1) * pixelStride + 1
    require(target.size >= minTarget) { "Invalid target array size" }
    if (!ImageUtils.extractPlaneCropped(
            buffer, this.rowStride, this.pixelStride,
            crop.left, crop.top, crop.right, crop.bottom,
            target, offset, pixelStride, extraShift
        )
    ) throw RuntimeException("JNI error")
}

fun ByteBuffer.putInterleavedSwapped(
    source: ByteArray,
    offset: Int,
    size: Int,
) {
    require(source.size >= offset + 2 * size) { "Invalid source array size" }
    require(isDirect) { "Non-direct target buffer" }
    // Writes 2 * size bytes from the current position, then moves the position past them.
    val pt = position()
    require(capacity() >= pt + 2 * size) { "Invalid target buffer size" }
    if (!ImageUtils.putPairsSwapped(
            this, pt,
            source, offset, size
        )
    ) throw RuntimeException("JNI error")
    (this as Buffer).position(pt + 2 * size)
}

fun ByteArray.sampleNv12(
    target: ByteArray,
    width: Int,
    height: Int,
    shift: Int,
) {
    require(this.size >= width * height * 3 / 2) { "Invalid source array size" }
    // Uses the shifted dimensions, so shift 2 on 1280x720 needs 320 * 180 * 3 / 2 = 86400 bytes.
    require(target.size >= (width shr shift) * (height shr shift) * 3 / 2) {
        "Invalid target array size"
    }
    if (!ImageUtils.sampleNV12(target, this, width, height, shift))
        throw RuntimeException("JNI error")
}
