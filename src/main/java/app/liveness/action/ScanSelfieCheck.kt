/*
 * Step that completes on elapsed time alone. Starting it reports a 3600 ms wait to the listener
 * and schedules a task that sets passed. checkCompleted returns that flag and ignores the face
 * data.
 */
package app.liveness.action

import app.background.BackgroundTasks
import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import liveness.face.FaceAnalysisListener.FaceAnalysis

class ScanSelfieCheck(listener: LivenessAction.ActionListener, parameters: LivenessAction.ActionParams) :
    LivenessAction(listener, parameters) {
    private var passed = false

    override val config = MediaTag.VideoSelfieScan
    override val defaultResult: Int = OvalStepIds.scanFace

    override fun checkCompleted(faceData: FaceAnalysis, faceStatuses: List<FaceStatus>) = passed

    override fun startAction(faceData: FaceAnalysis, pureFaceData: FaceAnalysis) {
        super.startAction(faceData, pureFaceData)
        val waitTime = 3600L
        listener.setTimeMs(waitTime)
        // passed is never reset here, so every check after the delay reports completion.
        BackgroundTasks.runDelayed(waitTime) { passed = true }
    }

    companion object
}
