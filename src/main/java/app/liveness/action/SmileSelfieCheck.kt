/*
 * Step that asks for a smile, measured as growth above the lowest weightedSmileScore seen rather
 * than as an absolute level. Frames scoring above 0.3 are tagged SmileStatus. The tag blocks
 * isReadyToStart and yields the stop-smiling hint, so the user must start from a neutral face.
 */
package app.liveness.action

import android.util.Size
import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import liveness.face.FaceAnalysisListener.FaceAnalysis

class SmileSelfieCheck(listener: LivenessAction.ActionListener, parameters: LivenessAction.ActionParams) :
    LivenessAction(listener, parameters) {

    object SmileStatus : FaceStatus

    override val config = MediaTag.VideoSelfieSmile
    override val defaultResult: Int = OvalStepIds.smile
    override fun resolveCustomCode(faceStatuses: List<FaceStatus>): Int? =
        OvalStepIds.stopSmilingHint.takeIf { faceStatuses.contains(SmileStatus) }

    override fun analyze(size: Size, faceData: FaceAnalysis, pureFaceData: FaceAnalysis, statusesFromDescendants: List<FaceStatus>) {
        val statuses = listOfNotNull(
            SmileStatus.takeIf { (faceData.weightedSmileScore ?: 0f) > smileThreshold },
        )
        super.analyze(size, faceData, pureFaceData, statuses)
    }

    /**
     * Running minimum of the score. It starts at 1, so the first frame always lowers or matches
     * it.
     */
    private var minSmile = 1f

    override fun checkCompleted(faceData: FaceAnalysis, faceStatuses: List<FaceStatus>): Boolean {
        val value = faceData.weightedSmileScore ?: 0f
        if (value < minSmile) minSmile = value
        // With a minimum of 0.1, a score of 0.5 or more is needed. A null score counts as 0 and
        // drops the minimum to 0.
        return value >= minSmile + growthThreshold
    }

    override fun isReadyToStart(faceStatuses: List<FaceStatus>) = super.isReadyToStart(faceStatuses) &&
        !faceStatuses.contains(SmileStatus)

    companion object {
        const val smileThreshold = 0.3
        const val growthThreshold = 0.4
    }
}
