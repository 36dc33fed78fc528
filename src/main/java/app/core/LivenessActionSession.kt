/*
 * Runs a queue of liveness actions, named by intent extras, one at a time and reports to a Host
 * that owns the oval view, the preview text and the UI callbacks. Each action is built from its
 * name through ActionType and calls back into a private ActionListener. That listener drives the
 * oval view, counts timeouts against a per-action limit and an overall limit, and on success saves
 * a best frame before polling the next name. Hints reach the Host through a main-thread Handler
 * that keeps at most one hint waiting. logActionCompleted starts the first action, and an empty
 * queue ends the run with onActionsFinished.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import app.liveness.action.LivenessAction
import app.liveness.action.OneShotSelfieCheck
import app.liveness.capture.ActionType
import app.liveness.capture.CaptureMedia
import app.liveness.capture.Language
import app.localization.LocalizationWrapper
import app.liveness.capture.UploadResult
import app.liveness.steps.OvalStepIds
import app.storage.ComponentInitializer
import app.background.BackgroundTasks
import app.core.JournalLogger as CheckJournal
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import liveness.face.FaceAnalysisListener
import app.errors.ApiError
import liveness.network.DeviceNames
import sdk.liveness.session.LivenessSdk
import sdk.liveness.session.ResultListener
import java.util.LinkedList

class LivenessActionSession(
    intent: Intent,
    private val master: Host
) {
    /**
     * A missing extra gives an empty queue, so the first startNextAction goes straight to
     * onActionsFinished(null). Names are polled from the front, so the queue only holds names not
     * yet started.
     */
    private val actionQueue: LinkedList<String> = run {
        val fromExtra = intent.getStringArrayExtra("com.zenmebex.liveness.sdk.ACTIONS")
        LinkedList(fromExtra?.toList() ?: emptyList())
    }
    /**
     * getIntExtra defaults to 0 here, and zero or negative values become null, which means no
     * per-action limit.
     */
    private val maxAttempts: Int? = run {
        val v = intent.getIntExtra("com.zenmebex.liveness.sdk.ATTEMPTS", 0)
        if (v > 0) v else null
    }
    /**
     * The same rule applies to the overall limit, whose counter is never reset on success.
     */
    private val totalAttempts: Int? = run {
        val v = intent.getIntExtra("com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS", 0)
        if (v > 0) v else null
    }

    /**
     * attemptCount goes back to 0 on SUCCESS but totalAttemptCount does not. With ATTEMPTS=2 and
     * TOTAL_ATTEMPTS=3, the sequence timeout, success, timeout, success, timeout ends the session
     * through the total limit while attemptCount is only 1.
     */
    private var attemptCount = 0
    private var totalAttemptCount = 0

    /**
     * This is read only when ActionParams are built, so a change affects only actions created
     * afterwards.
     */
    var recordingEnabled = false
    var currentAction: LivenessAction? = null
        private set
    private var currentActionName: String? = null
    /**
     * Lets setResultCode drop a code equal to the last accepted one, including a repeated null.
     */
    private var lastHint: Int? = null

    private val recordedVideos = mutableListOf<CaptureMedia.VideoMedia>()

    private var pendingHint: Int? = null
    /**
     * Starts at 0, so the first scheduled hint gets a large negative delay and runs as soon as the
     * Handler can.
     */
    private var lastHintTime: Long = 0
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var pendingHintRunnable: Runnable? = null

    /**
     * Makes logMessageOnce write the check-finish entry at most once per session object.
     */
    private var failureReported = false
    /**
     * Snapshot of every action name taken before any poll, shared by all actions through the
     * listener.
     */
    private val journalEntry = JournalEntry.Context(actions = actionQueue.toList())
    /**
     * Hint strings written to the journal are resolved through this context wrapped with
     * Language.EN, not through the Host context.
     */
    private val localizedContext = LocalizationWrapper.wrap(CoreInternal.context, Language.EN)

    /**
     * Reset whenever an action is created. onFaceData and handleFrameResult measure the 10-second
     * preparing check from it.
     */
    var actionStartTime = SystemClock.elapsedRealtime()
    /**
     * Never reset, so at most one preparing-timeout event is written per session rather than per
     * action.
     */
    private var preparingTimeoutReported = false

    /**
     * Passed to every action created here. An action reports its mode, statuses and hint codes
     * only through this object.
     */
    private val actionCallbacks: LivenessAction.ActionListener = object : LivenessAction.ActionListener {
        override val actions: JournalEntry.Context get() = journalEntry
        override val currentSessionId: String get() = this@LivenessActionSession.master.sessionId

        override fun setTimeMs(timeMs: Long) {
            this@LivenessActionSession.master.ovalView.startScan(timeMs, this@LivenessActionSession.master.previewView)
        }

        override fun setScale(scale: Float) {
            this@LivenessActionSession.master.ovalView.relativeWidth = scale
        }

        override fun setStatuses(statuses: List<LivenessAction.FaceStatus>) {
            // Without a current action the oval is marked not fitted.
            this@LivenessActionSession.master.ovalView.faceFitted = currentAction?.isReadyToProcess(statuses) ?: false
        }

        override fun setActionMode(mode: LivenessAction.ActionMode) {
            when (mode) {
                // Both counters rise and the failed video is handed off before the limits are
                // checked, so a limit of 1 ends the session on the first timeout.
                LivenessAction.ActionMode.TIMEOUT -> {
                    attemptCount++
                    totalAttemptCount++
                    this@LivenessActionSession.master.resetFaceState()
                    currentAction?.logRecordFinish("Timeout")
                    uploadFailedActionVideo()
                    val totalLimitReached = totalAttempts != null && totalAttemptCount >= totalAttempts
                    val attemptLimitReached = maxAttempts != null && attemptCount >= maxAttempts
                    val finishSession = totalLimitReached || attemptLimitReached
                    if (finishSession) {
                        this@LivenessActionSession.master.onAttemptsExhausted()
                    } else {
                        this@LivenessActionSession.master.onTimeoutLimitReached()
                    }
                }
                LivenessAction.ActionMode.SUCCESS -> {
                    // Only the per-action counter resets. uploadRecordedVideo later adds the media
                    // and moves to the next action asynchronously.
                    attemptCount = 0
                    this@LivenessActionSession.master.showSuccess()
                    currentAction?.logRecordFinish("Success")
                    currentAction?.logRecordSaved()
                    uploadRecordedVideo()
                }
                LivenessAction.ActionMode.STARTED -> {
                    this@LivenessActionSession.master.showMessage(currentAction?.getVideoPath() ?: "")
                }
                else -> {}
            }
        }

        // Recomputed on each read. With maxAttempts 3 and attemptCount 1, remainingSingle is 2; an
        // absent limit gives null for both fields.
        override val sessionInfo: JournalEntry.Context.Attempts
            get() = JournalEntry.Context.Attempts(
                remainingSingle = maxAttempts?.let { it - attemptCount },
                single = maxAttempts,
                remainingCommon = totalAttempts?.let { it - totalAttemptCount },
                common = totalAttempts
            )

        override fun setResultCode(hint: Int?) {
            if (hint == lastHint) return
            if (currentAction?.mode == LivenessAction.ActionMode.TIMEOUT) return
            if (currentAction?.mode == LivenessAction.ActionMode.HINTS_OVERFLOW) return

            // lastHint is set only after the mode checks, so a code dropped during TIMEOUT or
            // HINTS_OVERFLOW does not block the same code later.
            lastHint = hint
            scheduleHint(hint)

            if (currentAction?.mode == LivenessAction.ActionMode.PREPARING) {
                sendFacePositionRecommendation(hint)
            }
        }

        override fun setHint(faceData: FaceAnalysisListener.FaceAnalysis?, detail: String?) {
            // This runs handleFrameResult with code 0 and no frame. That calls updateResult and,
            // unless the action is then preparing, timed out or overflowed, restarts it as out of
            // frame.
            handleFrameResult(0, null, detail, faceData)
        }
    }

    // Shows the hint no sooner than maxDelay ms after the previously shown one.
    private fun scheduleHint(hint: Int?, maxDelay: Long = 250) {
        // The same hint as the pending one stays queued (or already shown). Any other hint still
        // waiting is withdrawn first, so at most one hint runnable is ever queued.
        if (hint == pendingHint) return
        pendingHintRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingHintRunnable = null

        pendingHint = hint

        val runnable = Runnable { deliverHint(hint) }
        pendingHintRunnable = runnable

        // The delay equals maxDelay minus the time since the last hint was shown. If the last hint
        // was 100 ms ago, the new one waits 150 ms; if it was 400 ms ago, the delay is -150 and it
        // runs at once. A maxDelay of 0 always runs at once.
        mainHandler.postDelayed(runnable, maxDelay + lastHintTime - SystemClock.elapsedRealtime())
    }

    private fun deliverHint(hint: Int?) {
        pendingHintRunnable = null
        // pendingHint is not cleared here, so scheduling the hint just shown is ignored until a
        // different hint is scheduled.
        lastHintTime = SystemClock.elapsedRealtime()
        this@LivenessActionSession.master.showHint(hint)
    }

    private fun startNextAction() {
        if (actionQueue.isEmpty()) {
            currentAction = null
            // An empty recording list is passed as null rather than as an empty list.
            this@LivenessActionSession.master.onActionsFinished(recordedVideos.takeIf { it.isNotEmpty() })
            return
        }

        // The !! cannot fail because the empty case returned above.
        val actionName = actionQueue.poll()!!
        currentActionName = actionName

        val params = LivenessAction.ActionParams(recordingEnabled)
        // The new action session id is stored in DeviceNames.brand before the task is created.
        DeviceNames.brand = params.actionSessionId

        currentAction = currentActionName?.let { actionName ->
            actionStartTime = SystemClock.elapsedRealtime()
            // valueOf throws IllegalArgumentException for a name that is not an ActionType
            // constant.
            ActionType.valueOf(actionName)
                .createTask(actionCallbacks, params)
        }

        // The view change is posted to the UI thread whatever thread this method runs on.
        this@LivenessActionSession.master.activity.runOnUiThread { updateOvalRelativeWidth() }
    }

    private fun updateOvalRelativeWidth() {
        this@LivenessActionSession.master.ovalView.relativeWidth = currentAction?.ovalRatio ?: 0.55f
    }

    /**
     * Nothing is uploaded here. It logs the recording, saves a best frame in the background, and
     * on completion either asks the Host to retry or stores the media and advances.
     */
    private fun uploadRecordedVideo() {
        val action = currentAction ?: return
        val oneFrame = action is OneShotSelfieCheck
        val videoFile = ComponentInitializer.fileFor(this@LivenessActionSession.master.context, action.getVideoPath())
        app.journal.JournalLogger.instance.logMessage(
            "OzLivenessSDK",
            "Video record success: file ${videoFile.name} exists ${videoFile.exists()}, size ${videoFile.length() / 1024} KB"
        )

        BackgroundTasks.execute({
            try {
                val bestFrame = action.getBestFrame()
                val framePath = ComponentInitializer.saveBestFrame(CoreInternal.context, bestFrame)
                // Only a one-shot check whose frame was saved gets a zip archive of that single
                // frame.
                val zipPath = if (oneFrame && framePath != null) ComponentInitializer.zipFrames(this@LivenessActionSession.master.context, listOf(framePath)) else null
                framePath to zipPath
            } catch (_: Exception) {
                // Any exception yields two nulls. A one-shot check then takes the retry path, and
                // other actions are stored without a best frame.
                null to null
            }
        }) { (bestFramePath, zipPath) ->
            // A one-shot check is retried when its frame archive could not be made.
            if (oneFrame && zipPath == null) {
                this@LivenessActionSession.master.onTimeoutLimitReached()
            } else {
                // For actions other than one-shot, the last field falls back to the video path.
                recordedVideos.add(
                    CaptureMedia.VideoMedia(
                        action.config,
                        videoFile.absolutePath,
                        bestFramePath,
                        zipPath ?: videoFile.absolutePath
                    )
                )
                // The media is added before advancing, so the final onActionsFinished call sees
                // every successful action.
                startNextAction()
            }
        }
    }

    private fun uploadFailedActionVideo() {
        if (!CoreInternal.enabled) return
        val previous = currentAction ?: return
        val videoFile = ComponentInitializer.fileFor(this@LivenessActionSession.master.context, previous.getVideoPath())
        // The recording moves to a file named by the current millisecond time. If the move fails,
        // that file is empty and the size check below stops the method.
        val renamed = ComponentInitializer.fileFor(this@LivenessActionSession.master.context, System.currentTimeMillis().toString())
        videoFile.renameTo(renamed)
        // The renamed file is only marked for deletion when the JVM exits.
        renamed.deleteOnExit()
        if (renamed.length() <= 0) return
        app.journal.JournalLogger.instance.logMessage(
            "OzLivenessSDK",
            "Action failed: video recorded ${renamed.name}, exists ${renamed.exists()}, size ${renamed.length() / 1024} KB"
        )
        // The upload is tagged with the ACTION_FAILED debug type. Its outcome is only logged; a
        // success also records the folder id against the session.
        LivenessSdk.uploadMedia(
            listOf(
                CaptureMedia.VideoMedia(
                    previous.config,
                    renamed.absolutePath,
                    null,
                    null
                )
            ),
            object : ResultListener<UploadResult> {
                override fun onSuccess(result: UploadResult) {
                    app.journal.JournalLogger.instance.logMessage(
                        "OzLivenessSDK",
                        "Action failed: video uploaded success ${renamed.name} to folder ${result.folderId}"
                    )
                    CheckJournal.logActionFailed(this@LivenessActionSession.master.sessionId, result.folderId)
                }

                override fun onError(error: ApiError) {
                    app.journal.JournalLogger.instance.logMessage(
                        "OzLivenessSDK",
                        "Action failed: upload error ${renamed.name}: $error"
                    )
                }
            },
            mapOf("debug_type" to JournalEntry.EventType.ACTION_FAILED.logName)
        )
    }

    private fun sendFacePositionRecommendation(hint: Int?) {
        if (hint == null) return
        // Podium output is included only when the action has both last and pure face data;
        // otherwise it is null.
        val action = currentAction?.takeIf { it.getLastFaceDataOrNull() != null && it.pureFaceData != null }
        val journalPair = action?.buildJournalPair(action.getLastFaceDataOrNull()!!, action.pureFaceData!!)
        val context = JournalEntry.Context(
            message = localizedContext.getString(hint),
            podiumOutput = journalPair?.second
        )
        val entry = JournalEntry.Builder(JournalEntry.EventType.ACTION_FACE_POSITION_RECOMMENDATION)
            .withScenarioSessionId(this@LivenessActionSession.master.sessionId)
            .withActionSessionId(currentAction?.actionSessionId)
            .withContext(context)
            .build()
        app.journal.JournalLogger.instance.enqueue(entry)
    }

    /**
     * Only the first call is written, so the "OK" from cancelAction is dropped after any earlier
     * message. The queue passed holds only names not yet started.
     */
    fun logMessageOnce(message: String) {
        if (!failureReported) {
            CheckJournal.logCheckFinish(this@LivenessActionSession.master.sessionId, actionQueue, message)
            failureReported = true
        }
    }

    fun finishActionWithMessage(messageForJournal: String, faceCount: Int?) {
        // Rebuilds the same named action, copying params from the old action when one exists.
        // Before any action has started, currentActionName is null and the result is null.
        currentAction = currentActionName?.let { actionName ->
            val params = currentAction?.let {
                LivenessAction.ActionParams(it)
            } ?: LivenessAction.ActionParams(recordingEnabled)
            DeviceNames.brand = params.actionSessionId
            currentAction?.logRestart(messageForJournal, faceCount)
            actionStartTime = SystemClock.elapsedRealtime()
            ActionType.valueOf(actionName)
                .createTask(actionCallbacks, params)
        }
        this@LivenessActionSession.master.ovalView.relativeWidth = currentAction?.ovalRatio ?: 0.55f
        this@LivenessActionSession.master.ovalView.faceFitted = false
    }

    fun logActionCompleted() {
        // The start entry gets a copy taken before the first poll, so it keeps the full action
        // queue until it is written.
        CheckJournal.logCheckStart(this@LivenessActionSession.master.sessionId, actionQueue.toList(), this@LivenessActionSession.master.journalInfo)
        startNextAction()
    }

    fun cancelAction() {
        val action = currentAction
        if (action != null) {
            action.freeze()
            this@LivenessActionSession.master.resetFaceState()
            action.logRecordFinish("Cancelled")
            // A recording is handed off only when the action had left PREPARING.
            if (action.mode != LivenessAction.ActionMode.PREPARING) uploadFailedActionVideo()
        }
        // Withdraws a queued hint so it cannot reach the Host after cancellation.
        pendingHintRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingHintRunnable = null
        logMessageOnce("OK")
    }

    fun onFaceData(
        data: FaceAnalysisListener.FaceAnalysis,
        pureFaceData: FaceAnalysisListener.FaceAnalysis,
        frame: ByteArray?
    ) {
        // Reports once a frame when the action stays in preparation for 10 seconds.
        if (!preparingTimeoutReported && frame != null &&
            currentAction?.mode == LivenessAction.ActionMode.PREPARING &&
            SystemClock.elapsedRealtime() - actionStartTime >= 10000L) {
            preparingTimeoutReported = true
            app.journal.JournalLogger.instance.addCompressedEvent(
                JournalEntry.EventType.ACTION_PREPARING_TIMEOUT,
                frame
            )
        }

        // Zero or several faces unfit the oval and clear statuses. Only exactly one face is passed
        // to the action for analysis.
        if (data.faceCount != 1) {
            this@LivenessActionSession.master.ovalView.faceFitted = false
            actionCallbacks.setStatuses(emptyList())
        } else {
            currentAction?.analyze(data.analyzedSize, data, pureFaceData)
        }
    }

    fun handleFrameResult(
        resultCode: Int,
        frame: ByteArray?,
        logText: String?,
        faceAnalysis: FaceAnalysisListener.FaceAnalysis?
    ) {
        if (!preparingTimeoutReported && frame != null &&
            currentAction?.mode == LivenessAction.ActionMode.PREPARING &&
            SystemClock.elapsedRealtime() - actionStartTime >= 10000L) {
            preparingTimeoutReported = true
            app.journal.JournalLogger.instance.addCompressedEvent(
                JournalEntry.EventType.ACTION_PREPARING_TIMEOUT,
                frame
            )
        }

        when (resultCode) {
            // Only code 0 lets the action update its result; other codes go straight to the mode
            // checks.
            0 -> currentAction?.updateResult()
        }
        if (currentAction?.mode == LivenessAction.ActionMode.TIMEOUT) return
        if (currentAction?.mode == LivenessAction.ActionMode.HINTS_OVERFLOW) return

        // While preparing, more than one face only shows a hint; otherwise the action restarts.
        if (currentAction?.mode == LivenessAction.ActionMode.PREPARING) {
            // A code above 1 shows the multiple-faces hint with no delay; codes 0 and 1 change
            // nothing while preparing.
            if (resultCode > 1) {
                scheduleHint(OvalStepIds.MULTIPLE_FACES, 0)
            }
            return
        }

        // A logText of "left" gives the reason "Face is out of frame(left)".
        val detail = logText?.let { "($it)" }
        currentAction?.logRecordFinish("Face is out of frame" + (detail ?: ""), faceAnalysis)
        currentAction?.freeze()
        this@LivenessActionSession.master.resetFaceState()
        uploadFailedActionVideo()
        this@LivenessActionSession.master.ovalView.stopScan(this@LivenessActionSession.master.previewView)
        // The result code is logged as the face count of the restart.
        finishActionWithMessage(
            "Face is out of frame",
            resultCode
        )
    }

    fun sendMessageToAction(message: String) {
        // The message is passed with false as the second argument.
        currentAction?.finishAction(message, false)
    }

    companion object
    /**
     * Implemented by the screen that hosts the session. All UI changes and the end-of-run outcomes
     * go through these members.
     */
    interface Host {
        val context: Context
        val activity: Activity
        val sessionId: String
        val journalInfo: JournalEntry.Context.CameraInfo?
        val ovalView: OzOvalView
        val previewView: TextView

        fun showMessage(message: String)
        fun showSuccess()
        fun showHint(hintResId: Int?)
        fun resetFaceState()
        fun onTimeoutLimitReached()
        fun onActionsFinished(results: List<CaptureMedia.VideoMedia>?)
        fun onAttemptsExhausted()
    }
}
