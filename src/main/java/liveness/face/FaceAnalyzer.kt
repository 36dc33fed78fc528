/*
 * Runs a TensorFlow Lite face model on camera frames and reports the results to a
 * FaceAnalysisListener on the main thread. The model is decrypted from an asset once, on first
 * use, and is shared by every instance, as is a single worker thread. enqueue drops a frame while
 * another is still in flight. analyzeFrame turns the model outputs into a pixel-space smoothed
 * result and a raw result, keeps exponentially smoothed scores across frames, and tracks the
 * best-scoring frame since the last reset. reset runs on the same worker thread, so it is ordered
 * with the analyses.
 */
package liveness.face

import android.graphics.RectF
import android.util.Size
import app.background.BackgroundTasks
import app.journal.JournalLogger
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.security.CryptoModule
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.TensorImage
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min

class FaceAnalyzer(private val listener: FaceAnalysisListener) {
	companion object {
		/**
		 * Loads the model lazily. If the initializer throws, Kotlin's lazy keeps no value, so the
		 * next access tries the load again.
		 */
		private val modelLoader = lazy {
			val bytes = CoreInternal.context.assets
				.open("podium_lite_0008_model.tflite.enc")
				.use {
					it.readBytes()
				}
			val decrypted = CryptoModule.decrypt(bytes)
			// The Interpreter is built from a direct buffer holding the decrypted bytes.
			val buffer = ByteBuffer.allocateDirect(decrypted.size).also { buf ->
				buf.put(decrypted)
			}
			try {
				val interpreter = Interpreter(buffer)
				// Input shape is [batch, height, width, channels]
				val imageSize = interpreter.getInputTensor(0).shape()
				val width = imageSize[2]
				val height = imageSize[1]
				JournalLogger.instance.logMessage("FaceCheckSDK", "tflite model loaded: $width×$height")
				interpreter to Size(width, height)
			} catch (e: Exception) {
				JournalLogger.instance.logMessage("FaceCheckSDK", "Error by loading tflite model")
				throw e
			}
		}
		/**
		 * One thread for all instances, so analyses and resets run one at a time.
		 */
		private val executor = Executors.newSingleThreadExecutor()

		/**
		 * Calling this loads the model if it is not loaded yet.
		 */
		fun getInputSize(): Size = modelLoader.value.second
	}

	/**
	 * Its code carries the face count the model reported.
	 */
	private class AnalysisException(val code: Int): Exception()

	/**
	 * Only frames scoring above this can become the best frame.
	 */
	private var scoreThreshold = 0.5F
	/**
	 * These four fields hold the previous smoothed glasses, mask, smile and scaled yaw values. A
	 * value of exactly 0 means there is no history.
	 */
	private var smoothedYaw = 0F
	private var smoothedPitch = 0F
	private var smoothedRoll = 0F
	private var smoothedSmile = 0F
	private var lastPtsUs = 0L
	private var startPtsUs = 0L

	private val busy = AtomicBoolean(false)
	/**
	 * The initial -1 is outside the reported range, so lastBestFramePtsUs stays null until a best
	 * frame is found.
	 */
	private var bestFrameOffsetUs : Long? = -1L
	private var bestScore = -1F

	/**
	 * The input size must match the model's input exactly; otherwise this throws before the model
	 * runs. Returns the smoothed result first and the raw result second.
	 */
	private fun analyzeFrame(byteBuffer: ByteBuffer, width: Int, height: Int, ptsUs: Long): Pair<FaceAnalysisListener.FaceAnalysis, FaceAnalysisListener.FaceAnalysis> {
		val (interpreter, size) = modelLoader.value
		if (size.width != width || size.height != height)
			throw IllegalArgumentException("Required image ${size.width}×${size.height}, got ${width}×${height}")

		val tfBox = floatArrayOf(0F, 0F, 0F, 0F)
		val tfNumFaces = intArrayOf(0)
		val tfSmile = floatArrayOf(0F)
		val tfEyesClosed = floatArrayOf(0F)
		val tfMask = floatArrayOf(0F)
		val tfGlasses = floatArrayOf(0F)
		val tfIntensity = floatArrayOf(0F)
		val tfFaceLight = floatArrayOf(0F)
		val tfLand = Array(1) { Array(6) { floatArrayOf(0F, 0F)} }
		val tfEuler = floatArrayOf(0F)
		val tfPitch = floatArrayOf(0F)
		val tfSharpness = floatArrayOf(0F)
		val tfScore = floatArrayOf(0F)

		// The box is wrapped in an outer array, giving a [1][4] output.
		interpreter.runForMultipleInputsOutputs(arrayOf(byteBuffer), mapOf(
			0 to arrayOf(tfBox),
			1 to tfLand,
			2 to tfNumFaces,
			3 to tfSmile,
			4 to tfEyesClosed,
			5 to tfMask,
			6 to tfGlasses,
			7 to tfIntensity,
			8 to tfFaceLight,
			9 to tfSharpness,
			10 to tfEuler,
			11 to tfPitch,
			12 to tfScore,
		))

		// Zero faces and multiple faces both end the analysis, and the face count becomes the
		// error code.
		if (tfNumFaces[0] != 1) {
			throw AnalysisException(tfNumFaces[0])
		}

		val glassesScorePer = tfGlasses[0]
		val maskScorePer = tfMask[0]
		val smileScorePer = tfSmile[0]
		val headEulerAngleYInternal = tfEuler[0]
		val upDownInternal = tfPitch[0]
		// The model outputs a closed-eye score, so it is inverted here. The same value is used for
		// both eyes.
		val eyeProbability = 1F - tfEyesClosed[0]
		val lightScore = tfIntensity[0]

		var imageIntensity = tfFaceLight[0]
		val boxWidth = width * abs(tfBox[2] - tfBox[0])
		val boxHeight = height * abs(tfBox[3] - tfBox[1])

		var weightedGlassesScore : Float
		var weightedMaskScore : Float
		var weightedSmileScore : Float
		var weightedHeadEulerAngleYScore : Float

		// Smoothing factor grows with the time elapsed since the previous frame
		val moveSpeed = min((ptsUs - lastPtsUs) / 1E6F * 2, 1F)
		// Example: a 100 ms gap gives 0.2, so each new value is old×0.8 + current×0.2. Any gap of
		// 500 ms or more, including the first frame after lastPtsUs is 0, gives 1, which uses only
		// the current value.
		lastPtsUs = ptsUs

		if (smoothedYaw == 0F)
			weightedGlassesScore = glassesScorePer
		else
			weightedGlassesScore = smoothedYaw * (1 - moveSpeed) + glassesScorePer * moveSpeed

		if (smoothedPitch == 0F)
			weightedMaskScore = maskScorePer
		else
			weightedMaskScore = smoothedPitch * (1 - moveSpeed) + maskScorePer * moveSpeed

		if (smoothedRoll == 0F)
			weightedSmileScore = smileScorePer
		else
			weightedSmileScore = smoothedRoll * (1 - moveSpeed) + smileScorePer * moveSpeed

		if (smoothedSmile == 0F)
			// The model's yaw is scaled by 80; for example, 0.5 becomes 40.
			weightedHeadEulerAngleYScore = headEulerAngleYInternal * 80
		else
			weightedHeadEulerAngleYScore = smoothedSmile * (1 - moveSpeed) + headEulerAngleYInternal * 80 * moveSpeed

		smoothedYaw = weightedGlassesScore
		smoothedPitch = weightedMaskScore
		smoothedRoll = weightedSmileScore
		smoothedSmile = weightedHeadEulerAngleYScore

		// A negative intensity output falls back to the face light value for brightness.
		if (lightScore >= 0) imageIntensity = lightScore

		val scoreValue = tfScore[0]
		if (scoreValue > bestScore && scoreValue > scoreThreshold) {
			// A best frame is recorded only after reset has set a positive start time. The offset
			// is measured from that start.
			if (startPtsUs > 0L) {
				bestScore = scoreValue
				bestFrameOffsetUs = ptsUs - startPtsUs
			}
		}

		return FaceAnalysisListener.FaceAnalysis(
			analyzedSize = Size(width, height),
			faceCount = tfNumFaces[0],
			// Widen the box and move it up, in pixels
			boundingBox = RectF(
				tfBox[0] * width - 0.075F * boxWidth,
				tfBox[1] * height - 0.2F * boxHeight,
				tfBox[2] * width + 0.075F * boxWidth,
				tfBox[3] * height - 0.15F * boxHeight
			),
			leftEyeOpenProbability = eyeProbability,
			rightEyeOpenProbability = eyeProbability,
			headEulerAngleY = headEulerAngleYInternal * 80,
			weightedHeadEulerAngleYScore = weightedHeadEulerAngleYScore,
			headEulerAngleZ = 0F,
			smileScore = smileScorePer,
			weightedSmileScore = weightedSmileScore,
			upDown = upDownInternal + 1.2F,
			maskScore = maskScorePer,
			weightedMaskScore = weightedMaskScore,
			glassesScore = glassesScorePer,
			weightedGlassesScore = weightedGlassesScore,
			faceLight = tfFaceLight[0],
			sharpness = tfSharpness[0],
			frameScore = tfScore[0],
			brightness = imageIntensity,
			lastBestFramePtsUs = bestFrameOffsetUs?.takeIf { it in 1L..<5000000L },
		) to FaceAnalysisListener.FaceAnalysis(
			analyzedSize = Size(width, height),
			faceCount = tfNumFaces[0],
			boundingBox = RectF(
				tfBox[0], tfBox[1], tfBox[2], tfBox[3]
			),
			leftEyeOpenProbability = tfEyesClosed[0],
			rightEyeOpenProbability = tfEyesClosed[0],
			headEulerAngleY = tfEuler[0],
			weightedHeadEulerAngleYScore = weightedHeadEulerAngleYScore,
			headEulerAngleZ = 0F,
			smileScore = tfSmile[0],
			weightedSmileScore = weightedSmileScore,
			upDown = tfPitch[0],
			maskScore = tfMask[0],
			weightedMaskScore = weightedMaskScore,
			glassesScore = tfGlasses[0],
			weightedGlassesScore = weightedGlassesScore,
			faceLight = tfFaceLight[0],
			sharpness = tfSharpness[0],
			frameScore = tfScore[0],
			brightness = imageIntensity,
			lastBestFramePtsUs = bestFrameOffsetUs?.takeIf { it in 1L..<5000000L },
		)
	}

	private fun runAnalysis(image: TensorImage, ptsUs: Long) {
		try {
			// Passes the image's backing buffer to the model as it is.
			val byteBuffer = image.tensorBuffer.buffer
			val (smoothedResult, rawResult) = analyzeFrame(
				byteBuffer,
				image.width,
				image.height,
				ptsUs
			)
			// Both callbacks are posted to the main thread and pass null for the frame.
			BackgroundTasks.runOnMain {
				listener.onFrameAnalyzed(smoothedResult, rawResult, null)
			}
		} catch (e: AnalysisException) {
			// Only AnalysisException reaches the listener. Other exceptions, such as a size
			// mismatch, propagate on the worker thread.
			BackgroundTasks.runOnMain {
				listener.onAnalysisError(e.code, null)
			}
		} finally {
			// The busy flag is cleared after either outcome, so enqueue can accept the next frame.
			busy.set(false)
		}
	}

	fun enqueue(data: Pair<TensorImage, Long>) {
		// Returns at once without queuing while a frame is in progress, so frames arriving during
		// an analysis are dropped.
		if (busy.getAndSet(true)) return
		val (image, ptsUs) = data
		executor.execute {
			runAnalysis(image, ptsUs)
		}
	}

	fun reset() {
		executor.execute {
			// The start time is the timestamp of the last frame analyzed before the reset.
			startPtsUs = lastPtsUs
			bestFrameOffsetUs = -1L
			bestScore = -1F
		}
	}
}
