/*
 * A liveness action that completes when the head pitch falls well below its starting value. While
 * the mode is PREPARING, each frame overwrites initialFaceSize with the current pitch, so the last
 * preparing frame sets the baseline. Statuses from descendants are dropped before each frame
 * reaches the base analysis.
 */
package selfie

import android.util.Size
import app.liveness.action.LivenessAction
import app.liveness.action.LivenessAction.ActionListener
import app.liveness.action.LivenessAction.ActionMode
import app.liveness.action.LivenessAction.ActionParams
import app.liveness.action.LivenessAction.FaceStatus
import app.liveness.capture.MediaTag
import liveness.face.FaceAnalysisListener.FaceAnalysis
import app.liveness.steps.OvalStepIds

class VideoSelfieHighDetector(
    listener: ActionListener,
    parameters: ActionParams
) : LivenessAction(listener, parameters) {
    override val config = MediaTag.VideoSelfieHigh
    override val defaultResult = OvalStepIds.SELFIE_HIGH
    private var initialFaceSize: Float = 0f

    override fun analyze(
        analyzedSize: Size,
        faceData: FaceAnalysis,
        pureFaceData: FaceAnalysis,
        statusesFromDescendants: List<FaceStatus>
    ) {
        if (mode == ActionMode.PREPARING) {
            initialFaceSize = faceData.headPitch
        }
        super.analyze(analyzedSize, faceData, pureFaceData, emptyList())
    }

    /**
     * Completion needs baseline/current above 1.35. With a baseline of 13.5, a pitch of 10 gives
     * exactly 1.35 and does not complete, while 9.9 does.
     */
    override fun checkCompleted(faceData: FaceAnalysis, statuses: List<FaceStatus>): Boolean =
        initialFaceSize / faceData.headPitch > 1.35

    companion object
}
