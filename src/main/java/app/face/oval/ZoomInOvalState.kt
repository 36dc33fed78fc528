/*
 * Runs a liveness step that enlarges the oval and waits for the face to follow. startAction
 * animates ovalScale from the small to the big oval size over 100 ms and pushes each value to the
 * listener. After 1500 ms, checkCompleted compares the face's weighted width ratio with the
 * current oval ratio.
 */
package app.face.oval

import android.animation.ValueAnimator
import android.os.SystemClock
import android.util.Size
import liveness.face.FaceAnalysisListener.FaceAnalysis
import app.liveness.action.LivenessAction
import app.liveness.action.LivenessAction.ActionListener
import app.liveness.action.LivenessAction.ActionParams
import app.liveness.action.LivenessAction.FaceStatus
import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import com.zenmebex.liveness.sdk.core.internal.CoreInternal

class ZoomInOvalState(listener: ActionListener, parameters: ActionParams) : LivenessAction(listener, parameters) {
    override val config = MediaTag.VideoSelfieZoomIn

    private val stage: Int = OvalStepIds.ZOOM_IN_OVAL_STATE

    /**
     * Small oval size, or 0.32 when no sizes come back; each animation frame overwrites it.
     */
    private var ovalScale = CoreInternal.getOvalSizes(parameters.is169)?.small ?: 0.32f
    private val targetScale = 0.5f
    private var animator: ValueAnimator? = null

    override fun startAction(faceData: FaceAnalysis, pureFaceData: FaceAnalysis) {
        super.startAction(faceData, pureFaceData)

        animator = ValueAnimator.ofFloat(
            ovalRatio,
            CoreInternal.getOvalSizes(is169Mode)?.big ?: 0.55f
        ).apply {
            duration = 100
            addUpdateListener {
                // Stored first so that the listener's read of ovalRatio sees this frame's value.
                setOvalScale(it.animatedValue as Float)
                listener.setScale(ovalRatio)
            }
            start()
        }
    }

    fun setOvalScale(scale: Float) {
        ovalScale = scale
    }

    override fun analyze(
        analyzedSize: Size,
        faceData: FaceAnalysis,
        pureFaceData: FaceAnalysis,
        statusesFromDescendants: List<FaceStatus>
    ) {
        if (faceData.additionRelativeFaceSizeTolerance == null) {
            faceData.additionRelativeFaceSizeTolerance = 0.07f * scale
            faceData.additionRelativeFaceSize = 0.79f * faceData.boundingBox.width() / analyzedSize.width
        }
        super.analyze(analyzedSize, faceData, pureFaceData, statusesFromDescendants)
    }

    // Done once the face has grown close enough to the enlarged oval.
    override fun checkCompleted(faceData: FaceAnalysis, statuses: List<FaceStatus>): Boolean {
        // With scale 0.5 the tolerance is 0.035: an oval of 0.55 and a 430 px face in a 640 px
        // frame give 0.55 − 0.79×430/640 ≈ 0.019, so the step is done; a face wider than the oval
        // also passes.
        return SystemClock.elapsedRealtime() - startTime > 1500 && ovalRatio - 0.79f * faceData.boundingBox.width() / faceData.analyzedSize.width <= 0.07f * scale
    }

    override val ovalRatio: Float get() = ovalScale

    override val defaultResult get() = stage

    override val scale: Float get() = targetScale
}
