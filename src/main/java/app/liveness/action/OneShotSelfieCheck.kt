/*
 * Single-capture step that completes on a frame whose frameScore exceeds the current threshold
 * while the face is ready. The threshold starts at 0.9 and drops to 0.7 once 3000 ms have passed
 * since startTime.
 */
package app.liveness.action

import android.os.SystemClock
import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import liveness.face.FaceAnalysisListener.FaceAnalysis

class OneShotSelfieCheck(listener: LivenessAction.ActionListener, parameters: LivenessAction.ActionParams) :
    LivenessAction(listener, parameters) {

    override val config = MediaTag.VideoSelfieOneShot
    override fun checkCompleted(faceData: FaceAnalysis, faceStatuses: List<FaceStatus>): Boolean {
        val expired = SystemClock.elapsedRealtime() - startTime > timeoutMs
        if (expired) {
            currentThreshold = minThreshold
            // Once the timeout has passed, any earlier ready frame that scored above 0.7 completes
            // the step at once, whatever the current frame scores.
            if (faceDetected) return true
        } else if ((faceData.frameScore ?: 0f) > minThreshold && isReadyToStart(faceStatuses)) faceDetected = true

        // A ready frame scoring 0.8 fails before the timeout because it needs more than 0.9, and
        // passes after it. A null score counts as 0.
        return (faceData.frameScore ?: 0f) > currentThreshold && isReadyToStart(faceStatuses)
    }

    override val defaultResult: Int = OvalStepIds.holdStill
    override val isSimpleMode = true
    private var faceDetected = false
    private val timeoutMs = 3000
    private val passThreshold = 0.9f
    private val minThreshold = 0.7f
    /**
     * Lowered once the timeout has passed and never raised back in this class.
     */
    private var currentThreshold = passThreshold
}
