/*
 * A liveness action that completes when the head pitch rises well above its starting value. While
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

class VideoSelfieDownDetector(
    listener: ActionListener,
    parameters: ActionParams
) : LivenessAction(listener, parameters) {
    override val config = MediaTag.VideoSelfieDown
    override val defaultResult = OvalStepIds.SELFIE_DOWN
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
     * Completion needs a ratio above 1.2. With a baseline of 10, a pitch of 12.5 completes, while
     * 12 gives exactly 1.2 and does not.
     */
    override fun checkCompleted(faceData: FaceAnalysis, statuses: List<FaceStatus>): Boolean =
        faceData.headPitch / initialFaceSize > 1.2

    companion object
}
