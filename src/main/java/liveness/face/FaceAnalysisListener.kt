/*
 * Declares the callback contract for face analysis and the result type it carries. Each analyzed
 * frame gets two FaceAnalysis values: one smoothed, one raw. Failures arrive as an integer code,
 * and both callbacks can carry the frame bytes, which may be null.
 */
package liveness.face

import android.graphics.RectF
import android.util.Size
import android.util.SizeF

interface FaceAnalysisListener {
	fun onFrameAnalyzed(smoothed: FaceAnalysis, raw: FaceAnalysis, frame: ByteArray?)
	fun onAnalysisError(code: Int, frame: ByteArray?)

	/**
	 * Holds one frame's measurements. The four addition fields are mutable and default to null, so
	 * they can be filled in after construction.
	 */
	class FaceAnalysis(
		val analyzedSize: Size,

		val faceCount: Int,
		val boundingBox: RectF,

		val leftEyeOpenProbability: Float,
		val rightEyeOpenProbability: Float,
		val headEulerAngleY: Float,
		val weightedHeadEulerAngleYScore: Float?,
		val headEulerAngleZ: Float,
		val smileScore: Float,
		val weightedSmileScore: Float?,
		val upDown: Float,
		val maskScore: Float?,
		val weightedMaskScore: Float?,
		val glassesScore: Float?,
		val weightedGlassesScore: Float?,
		val faceLight: Float?,
		val sharpness: Float?,
		val frameScore: Float?,
		val brightness: Float?,
		val lastBestFramePtsUs: Long?,

		var additionCenterPointDeviation: SizeF? = null,
		var additionCenterTolerance: Float? = null,
		var additionRelativeFaceSize: Float? = null,
		var additionRelativeFaceSizeTolerance: Float? = null
	) {
		// Returns upDown as it is, under a pitch name.
		val headPitch: Float get() = upDown
	}
}
