/*
 * A liveness action that completes once the weighted head yaw score goes below -30. On each frame,
 * a score below -30 becomes RightStatus, which is passed to the base analysis as the only status.
 * isReadyToStart is false while that status is present, and resolveCustomCode maps it to
 * SELFIE_RESULT_CODE.
 */
package selfie

import android.util.Size
import app.liveness.action.LivenessAction
import app.liveness.action.LivenessAction.ActionListener
import app.liveness.action.LivenessAction.ActionParams
import app.liveness.action.LivenessAction.FaceStatus
import app.liveness.capture.MediaTag
import liveness.face.FaceAnalysisListener.FaceAnalysis
import app.liveness.steps.OvalStepIds

class VideoSelfieRightDetector(
    listener: ActionListener,
    parameters: ActionParams
) : LivenessAction(listener, parameters) {
    override val config = MediaTag.VideoSelfieRight
    override val defaultResult = OvalStepIds.SELFIE_RIGHT

    override fun resolveCustomCode(statuses: List<FaceStatus>): Int? {
        return if (statuses.contains(RightStatus)) OvalStepIds.SELFIE_RESULT_CODE else null
    }

    override fun analyze(
        analyzedSize: Size,
        faceData: FaceAnalysis,
        pureFaceData: FaceAnalysis,
        statusesFromDescendants: List<FaceStatus>
    ) {
        // A null score or a score of -30 or more yields an empty list, so no status is sent.
        super.analyze(analyzedSize, faceData, pureFaceData, listOfNotNull(faceData.weightedHeadEulerAngleYScore?.let {
            if (it < -30.0f) RightStatus else null
        }))
    }

    /**
     * A missing score counts as 0 and never completes, and a score of exactly -30 does not
     * complete either.
     */
    override fun checkCompleted(faceData: FaceAnalysis, statuses: List<FaceStatus>): Boolean =
        (faceData.weightedHeadEulerAngleYScore ?: 0f) < -30.0f

    override fun isReadyToStart(statuses: List<FaceStatus>): Boolean =
        super.isReadyToStart(statuses) && !statuses.contains(RightStatus)

    object RightStatus : FaceStatus

    companion object
}
