/*
 * Liveness step for the blank capture tag that asks for no gesture and completes as soon as the
 * inherited readiness check passes. It only tunes the shared geometry: the oval size, enhanced
 * mode, the yaw and pitch limits and the scale.
 */
package app.liveness.action

import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import liveness.face.FaceAnalysisListener.FaceAnalysis

class BlankSelfieCheck(listener: LivenessAction.ActionListener, parameters: LivenessAction.ActionParams) :
    LivenessAction(listener, parameters) {

    override val config = MediaTag.Blank
    override fun checkCompleted(faceData: FaceAnalysis, faceStatuses: List<FaceStatus>) = isReadyToStart(
        faceStatuses)
    override val defaultResult: Int = OvalStepIds.holdStill
    /**
     * Uses the blank oval size for the current 16:9 mode, or 0.45 when no sizes are available.
     */
    override val ovalRatio: Float = CoreInternal.getOvalSizes(is169Mode)?.blank ?: 0.45f
    override val isEnhancedMode = true
    /**
     * The core ovalScale and ovalRatio values replace the inherited yaw and pitch limits when they
     * are non-null.
     */
    override val yawLimit = CoreInternal.ovalScale ?: super.yawLimit
    override val pitchLimit = CoreInternal.ovalRatio ?: super.pitchLimit
    override val scale = 0.5f
}
