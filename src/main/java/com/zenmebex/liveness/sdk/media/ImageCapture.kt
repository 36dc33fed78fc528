/*
 * Receives camera frames as YUV_420_888 images through an ImageReader surface, passes each one to
 * a callback, then feeds it to every active H.264 recorder. Frames arrive on a dedicated handler
 * thread. Recorders join a shared list guarded by lock and leave it in release, so a write and a
 * removal never overlap. Each recorder owns a MediaCodec encoder and a drain thread that writes
 * encoded samples to an MP4 file through MediaMuxer. close releases every recorder before closing
 * the reader and stopping the handler thread.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.storage.FlagStore
import sdk.liveness.session.ErrorHandler
import java.io.File

class ImageCapture(
    private val width: Int,
    private val height: Int,
    onImageAvailable: (YuvFrame) -> Unit,
) {
    private val handlerThread = HandlerThread("ImageCapture")
    /**
     * At most two images are held at once; acquireLatestImage discards older queued images, so a
     * slow listener skips frames instead of stalling.
     */
    private val imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
    private val recorders = ArrayList<VideoRecorder>()
    private val lock = Any()

    val surface: Surface
        get() = imageReader.surface

    init {
        handlerThread.start()
        // The same ReusableBuffer is passed to every YuvFrame built by this listener.
        val reusable = YuvFrame.ReusableBuffer()
        imageReader.setOnImageAvailableListener(
            { reader ->
                val image = reader.acquireLatestImage()
                if (image != null) {
                    val frame = YuvFrame(image, reusable)
                    onImageAvailable(frame)
                    synchronized(lock) {
                        recorders.forEach { it.writeFrame(frame) }
                    }
                    // The image is closed only after the callback and all recorder writes have
                    // returned.
                    image.close()
                }
            },
            Handler(handlerThread.looper),
        )
    }

    /**
     * The recorder starts encoding and receives frames as soon as it is constructed; only release
     * detaches and stops it.
     */
    fun createRecorder(
        outputFile: File,
        bitRate: Int,
        frameRate: Int,
        orientationHint: Int?,
        errorHandler: ErrorHandler,
    ): Releasable = VideoRecorder(outputFile, bitRate, frameRate, orientationHint, errorHandler)

    interface Releasable {
        fun release()
    }

    private inner class VideoRecorder(
        outputFile: File,
        bitRate: Int,
        frameRate: Int,
        orientationHint: Int?,
        private val errorHandler: ErrorHandler,
    ) : Releasable, ErrorHandler {
        private val codec: MediaCodec
        private val thread: Thread
        private val semiPlanar: Boolean

        init {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            if (bitRate > 0) {
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            }
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // A negative interval asks the encoder for a key frame only at the start of the
            // stream.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1)
            // Uses the first AVC encoder not excluded by the flag, or the first listed one if all
            // are excluded.
            val encoderName = (avcEncoderNames - disabledEncoders).firstOrNull() ?: avcEncoderNames.first()
            codec = MediaCodec.createByCodecName(encoderName)
            // NV12 semi-planar input is tried first; if configure rejects it, the flexible format
            // is used, and writeFrame then fills frames through getInputImage.
            semiPlanar = try {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                true
            } catch (e: MediaCodec.CodecException) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                false
            }
            codec.start()
            // Registration comes after start, so writeFrame never sees an unstarted codec.
            synchronized(lock) {
                recorders.add(this)
            }
            thread = kotlin.concurrent.thread(name = "ImageCapture.Recorder") {
                val bufferInfo = MediaCodec.BufferInfo()
                var muxer: Pair<MediaMuxer, Int>? = null // Pair<Muxer, VideoTrackIndex>
                try {
                    while (!Thread.interrupted()) {
                        // Waits up to 10 microseconds; negative results such as try-again or
                        // format-changed are skipped.
                        val index = codec.dequeueOutputBuffer(bufferInfo, 10)
                        if (index >= 0) {
                            try {
                                // Config and end-of-stream buffers are not written as samples; the
                                // muxer gets codec-specific data from codec.outputFormat when the
                                // track is added.
                                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
                                    bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0
                                ) {
                                    // The muxer is created on the first real sample, once the
                                    // output format is known, so no file is opened until a frame
                                    // has been encoded.
                                    if (muxer == null) {
                                        val thisMuxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                                        if (orientationHint != null) {
                                            thisMuxer.setOrientationHint(orientationHint)
                                        }
                                        muxer = Pair(
                                            thisMuxer,
                                            thisMuxer.addTrack(codec.outputFormat),
                                        )
                                        thisMuxer.start()
                                    }
                                    muxer.let { (muxer, videoTrackIndex) ->
                                        muxer.writeSampleData(videoTrackIndex, codec.getOutputBuffer(index)!!, bufferInfo)
                                    }
                                }
                            } finally {
                                // Every dequeued buffer is returned even when writing fails;
                                // otherwise the codec would run out of output buffers.
                                codec.releaseOutputBuffer(index, false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure ends the loop and goes to onError, which also sets the
                    // encoder-disable flag.
                    onError(e)
                }
                // Stop and release errors are discarded so that finalizing the file cannot throw
                // out of the thread.
                muxer?.let { (muxer, _) ->
                    runCatching { muxer.stop() }
                    runCatching { muxer.release() }
                }
            }
        }

        /**
         * Removal under the lock ensures the frame thread is not inside writeFrame for this
         * recorder when the codec stops; a second call finds nothing to remove and does nothing.
         */
        override fun release() {
            val removed = synchronized(lock) {
                recorders.remove(this)
            }
            if (removed) {
                // The interrupt ends the drain loop at its next check, and join waits for the
                // muxer to finish before the codec is stopped.
                thread.interrupt()
                thread.join()
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
        }

        override fun onError(throwable: Throwable) {
            errorHandler.onError(throwable)
            // disabledEncoders reads this flag only when the companion object initializes, so
            // recorders already running are unaffected.
            FlagStore.setFlag("com.zenmebex.liveness.sdk.KEY_DISABLE_EXYNOS_ENCODER", true)
        }

        fun writeFrame(image: YuvFrame) {
            try {
                // If no input buffer frees up within 10 microseconds, the frame is dropped for
                // this recorder.
                val index = codec.dequeueInputBuffer(10)
                if (index >= 0) {
                    if (semiPlanar) {
                        val inputBuffer = codec.getInputBuffer(index)!!
                        val initialPosition = inputBuffer.position()
                        val nv21 = image.nv21
                        // The first two thirds of the array is luma and the rest is nv21.size / 6
                        // chroma pairs; for 640x480 that is 460800 bytes, made of 307200 luma
                        // bytes and 76800 pairs. When isVuOrder is set, the pairs are written
                        // swapped.
                        if (image.isVuOrder) {
                            inputBuffer.put(nv21, 0, nv21.size * 2 / 3)
                            inputBuffer.putInterleavedSwapped(nv21, nv21.size * 2 / 3, nv21.size / 6)
                        } else {
                            inputBuffer.put(nv21)
                        }
                        codec.queueInputBuffer(index, initialPosition, nv21.size, image.timestampMicros, 0)
                    } else {
                        val inputBuffer = codec.getInputBuffer(index)!!
                        val initialPosition = inputBuffer.position()
                        val inputImage = codec.getInputImage(index)
                        if (inputImage != null) {
                            image.writeTo(inputImage)
                            // The declared size is the full 4:2:0 frame, for example 640 * 480 * 3
                            // / 2 = 460800 bytes.
                            codec.queueInputBuffer(index, initialPosition, image.width * image.height * 3 / 2, image.timestampMicros, 0)
                        } else {
                            // Without an input image, an empty buffer is queued so the dequeued
                            // index still goes back to the codec.
                            codec.queueInputBuffer(index, 0, 0, image.timestampMicros, 0)
                        }
                    }
                }
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Iterating a copy lets release remove entries; release takes the same lock again, which works
     * because JVM monitors are reentrant.
     */
    fun close() {
        synchronized(lock) {
            recorders.toList().forEach { it.release() }
        }
        runCatching {
            imageReader.close()
        }
        // quitSafely lets listener callbacks already queued run, and join waits for them before
        // close returns.
        handlerThread.quitSafely()
        handlerThread.join()
    }

    companion object {
        // Encoders left out once a recorder error has set the flag.
        private val disabledEncoders: Set<String> =
            if (FlagStore.getFlag("com.zenmebex.liveness.sdk.KEY_DISABLE_EXYNOS_ENCODER")) {
                setOf("OMX.Exynos.AVC.Encoder")
            } else {
                emptySet()
            }

        /**
         * AVC-capable encoder names in MediaCodecList order, computed once per process.
         */
        val avcEncoderNames: List<String> =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.asSequence()
                .filter { codec ->
                    codec.isEncoder && codec.supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_AVC)
                }.map { it.name }.toList()
    }
}
