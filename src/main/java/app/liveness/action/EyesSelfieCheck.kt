/*
 * Liveness step that asks the user to close their eyes. Each frame is tagged EyesClosed when even
 * the more open eye scores below 0.3, and checkCompleted passes on that same test. isReadyToStart
 * also rejects tagged frames, and resolveCustomCode turns them into the open-eyes hint, so the
 * user has to begin with eyes open.
 */
package app.liveness.action

import android.util.Size
import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import liveness.face.FaceAnalysisListener.FaceAnalysis

class EyesSelfieCheck(listener: LivenessAction.ActionListener, parameters: LivenessAction.ActionParams) :
    LivenessAction(listener, parameters) {

    object EyesClosed : FaceStatus

    override val config = MediaTag.VideoSelfieEyes
    override val defaultResult: Int = OvalStepIds.closeEyes
    override fun resolveCustomCode(faceStatuses: List<FaceStatus>): Int? =
        OvalStepIds.openEyesHint.takeIf { faceStatuses.contains(EyesClosed) }

    override fun analyze(size: Size, faceData: FaceAnalysis, pureFaceData: FaceAnalysis, statusesFromDescendants: List<FaceStatus>) {
        val statuses = listOfNotNull(
            EyesClosed.takeIf {
                // maxOf lets the more open eye decide: left 0.2 and right 0.5 gives 0.5, so the
                // frame is not tagged.
                maxOf(faceData.leftEyeOpenProbability, faceData.rightEyeOpenProbability) < 0.3
            },
        )
        // Only this subclass's statuses are passed upward, in place of the incoming
        // statusesFromDescendants.
        super.analyze(size, faceData, pureFaceData, statuses)
    }

    override fun checkCompleted(faceData: FaceAnalysis, faceStatuses: List<FaceStatus>) =
        maxOf(faceData.leftEyeOpenProbability, faceData.rightEyeOpenProbability) < 0.3

    override fun isReadyToStart(faceStatuses: List<FaceStatus>) =
        super.isReadyToStart(faceStatuses) && !faceStatuses.contains(EyesClosed)

    companion object
}
