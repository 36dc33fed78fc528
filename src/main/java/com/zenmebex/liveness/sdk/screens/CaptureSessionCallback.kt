/*
 * Handles the outcome of setting up a camera capture session for Camera2ActionActivity. On success
 * it gives the session to the activity and starts the repeating preview request. On failure it
 * logs and posts an error result.
 */
package com.zenmebex.liveness.sdk.screens

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.SystemClock

import app.journal.JournalLogger

internal class CaptureSessionCallback(
    private val device: CameraDevice,
    private val activity: Camera2ActionActivity
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        activity.session = session
        session.setRepeatingRequest(
            activity.previewRequest,
            null,
            activity.backgroundHandler
        )
        // The start time is read from the monotonic clock only after the repeating preview request
        // has been submitted.
        activity.actionsDelegate.actionStartTime = SystemClock.elapsedRealtime()
        activity.actionsDelegate.logActionCompleted()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        val message = "Camera ${device.id} session configuration failed"
        JournalLogger.instance.logMessage("OzLivenessSDK", message)
        activity.postResult(5, null, message)
    }
}
