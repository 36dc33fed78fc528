/*
 * Drives one liveness step frame by frame and reports its progress to an ActionListener. Each
 * frame passed to analyze is turned into FaceStatus markers from the face box, head angles, eye,
 * light and sharpness scores. processStatuses then moves mode from PREPARING to STARTED and then
 * COMPLETED, and a 50 ms polling loop in checkProgress ends the step as SUCCESS or TIMEOUT. Along
 * the way the listener receives result codes, hints and statuses, and journal entries record
 * start, face fixed, recording, restart and finish. Subclasses supply checkCompleted,
 * defaultResult and config. getBestFrame reads the recorded video at the timestamp kept from the
 * last STARTED frame.
 */
package app.liveness.action

import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Size
import android.util.SizeF
import app.background.BackgroundTasks
import app.background.HashUtils
import app.storage.ComponentInitializer
import app.face.oval.ZoomInOvalState
import app.face.oval.ZoomOutOvalState
import app.journal.JournalLogger
import app.liveness.capture.ActionType
import app.liveness.capture.MediaTag
import app.liveness.steps.OvalStepIds
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import liveness.face.FaceAnalysisListener.FaceAnalysis
import selfie.VideoSelfieDownDetector
import selfie.VideoSelfieHighDetector
import selfie.VideoSelfieLeftDetector
import selfie.VideoSelfieRightDetector
import java.util.UUID
import kotlin.math.abs

/**
 * Base class for all liveness actions.
 *
 * Contains the main logic for capture and analysis
 */
abstract class LivenessAction(
    protected val listener: ActionListener,
    parameters: ActionParams,
) {
    /**
     * The primary constructor is private, so parameters come only from the two secondary
     * constructors below.
     */
    class ActionParams private constructor(
        val actionSessionId: String,
        val fileNameWithoutExtension: String,
        val is169: Boolean,
    ) {
        /**
         * Copies the ids of an existing action, so the new instance keeps the same action session
         * id and the same video file name.
         */
        constructor(
            action: LivenessAction,
        ) : this(
            actionSessionId = action.actionSessionId,
            fileNameWithoutExtension = action.fileName,
            is169 = action.is169Mode,
        )

        /**
         * Draws two separate random UUIDs, so the session id and the file name never match each
         * other.
         */
        constructor(
            is169: Boolean,
        ) : this(
            actionSessionId = UUID.randomUUID().toString(),
            fileNameWithoutExtension = UUID.randomUUID().toString(),
            is169 = is169,
        )
    }

    /**
     * Target relative face width. It comes from the core oval sizes for the aspect mode, or 0.55
     * when that lookup yields null.
     */
    open val ovalRatio: Float = CoreInternal.getOvalSizes(parameters.is169)?.default ?: 0.55f
    /**
     * Multiplies the 0.07 face-size tolerance used in analyze and updateHints.
     */
    open val scale: Float = 1f
    /**
     * Threshold for weightedMaskScore; a higher score adds Rotated in analyze.
     */
    open val yawLimit: Float = 0.75f
    /**
     * Threshold for weightedGlassesScore; a higher score adds Tilted in analyze.
     */
    open val pitchLimit: Float = 0.75f

    private var modeState = ActionMode.PREPARING

    var mode: ActionMode
        get() = modeState
        /**
         * The listener is told the new value before modeState is written, so a listener that reads
         * mode inside setActionMode still sees the old mode.
         */
        protected set(value) {
            listener.setActionMode(value)
            JournalLogger.logMessage("OzLivenessSDK", "${javaClass.simpleName}: mode changed to: $value")
            modeState = value
        }

    open val isEnhancedMode = false

    open val isSimpleMode = false
    abstract val config: MediaTag

    /**
     * Zero until startAction runs; checkProgress measures both success and timeout from this
     * elapsedRealtime stamp.
     */
    protected var startTime = 0L
        private set

    protected val is169Mode: Boolean

    protected abstract val defaultResult: Int

    val actionSessionId: String

    private val fileName: String

    /**
     * Microsecond timestamp passed to getFrameAtTime. startAction resets it to -1, and it changes
     * afterwards only on frames processed while mode is STARTED.
     */
    private var lastBestFramePtsUs = 0L

    /**
     * Null until startAction, and updateHints returns early while it is null, so hints appear only
     * after the action has started.
     */
    private var boundRect: RectF? = null

    private var lastFaces: FaceAnalysis? = null

    private var recordFinishLogged = false

    private var actionFinished = false

    /**
     * Long.MAX_VALUE means no ready frame has been seen in the current run of ready frames.
     */
    private var firstFaceDetectedTime = Long.MAX_VALUE

    var pureFaceData: FaceAnalysis? = null
        private set

    /**
     * Set by freeze; checkProgress stops rescheduling itself at its next tick, but analyze keeps
     * running.
     */
    private var pauseProcessing = false

    /**
     * Returns true when the action is completed for the given face data and statuses.
     */
    protected abstract fun checkCompleted(
        faceData: FaceAnalysis,
        statuses: List<FaceStatus>
    ): Boolean

    /**
     * Consulted by toResultCode only when no built-in status matched; a null return falls back to
     * ACTION_HINT.
     */
    protected open fun resolveCustomCode(statuses: List<FaceStatus>): Int? = null

    /**
     * The ids must be assigned before the ACTION_START entry is built, because that entry reads
     * actionSessionId.
     */
    init {
        this.is169Mode = parameters.is169
        this.actionSessionId = parameters.actionSessionId
        this.fileName = parameters.fileNameWithoutExtension

        JournalLogger.enqueue(
            JournalEntry.Builder(JournalEntry.EventType.ACTION_START)
                .withScenarioSessionId(listener.currentSessionId)
                .withActionSessionId(actionSessionId)
                .withContext(
                    JournalEntry.Context(
                        listener.actions.actions,
                        getActionType()?.name ?: "",
                        listener.sessionInfo,
                    )
                )
                .build()
        )

        val className = javaClass.simpleName
        JournalLogger.logMessage("OzLivenessSDK", "$className: started")

        // FACE_NOT_IN_OVAL is posted after a 10 ms delay, while the PREPARING mode is pushed to
        // the listener immediately on the next line.
        BackgroundTasks.runDelayed(10L) { listener.setResultCode(OvalStepIds.FACE_NOT_IN_OVAL) }
        listener.setActionMode(mode)
    }

    /**
     * Journals the face at the moment the action starts, using the first ModelOutput of
     * buildJournalPair, which holds the pure values.
     */
    private fun logFaceFixed(baseFaces: FaceAnalysis, pureFaces: FaceAnalysis) {
        val podiumOutput = buildJournalPair(baseFaces, pureFaces).first

        JournalLogger.enqueue(
            JournalEntry.Builder(JournalEntry.EventType.ACTION_FACE_FIXED)
                .withScenarioSessionId(listener.currentSessionId)
                .withActionSessionId(actionSessionId)
                .withContext(
                    JournalEntry.Context(
                        listener.actions.actions,
                        getActionType()?.name ?: "",
                        listener.sessionInfo,
                        podiumOutput = podiumOutput
                    )
                )
                .build()
        )
    }

    private var recordStartLogged = false

    /**
     * Setting this flag is what lets logRecordFinish write its entry later.
     */
    private fun logRecordStart() {
        recordStartLogged = true
        JournalLogger.enqueue(
            JournalEntry.Builder(JournalEntry.EventType.ACTION_RECORD_START)
                .withScenarioSessionId(listener.currentSessionId)
                .withActionSessionId(actionSessionId)
                .withContext(
                    JournalEntry.Context(
                        listener.actions.actions,
                        getActionType()?.name ?: "",
                        listener.sessionInfo,
                    )
                )
                .build()
        )
    }

    /**
     * Maps the concrete subclass to an ActionType. Any other subclass gets null, which is
     * journaled as an empty name and falls into the default branches of updateHints.
     */
    private fun getActionType() = when (this) {
        is SmileSelfieCheck -> ActionType.Smile
        is ZoomInOvalState -> ActionType.ZoomIn
        is ZoomOutOvalState -> ActionType.ZoomOut
        is EyesSelfieCheck -> ActionType.EyeBlink
        is VideoSelfieHighDetector -> ActionType.HeadUp
        is VideoSelfieDownDetector -> ActionType.HeadDown
        is VideoSelfieLeftDetector -> ActionType.HeadLeft
        is VideoSelfieRightDetector -> ActionType.HeadRight
        is ScanSelfieCheck -> ActionType.Scan
        is BlankSelfieCheck -> ActionType.Blank
        is OneShotSelfieCheck -> ActionType.OneShot
        else -> null
    }

    /**
     * Collects hint words for the current frame and passes them to the listener only when at least
     * one applies. It does nothing after TIMEOUT or HINTS_OVERFLOW, or before the action has
     * started.
     */
    private fun updateHints(size: Size, baseFaceData: FaceAnalysis) {
        if (mode == ActionMode.TIMEOUT ||  mode == ActionMode.HINTS_OVERFLOW || boundRect == null) {
            return
        }
        val actionType = getActionType()
        var hint: String?
        val r = baseFaceData.boundingBox
        // This uses a looser 0.15 centering tolerance than analyze's 0.075. With width 1000 and a
        // face centre at x=600, the offset is 0.1: no not_centered hint, but no Centered status
        // either. size.width / 2 is integer division.
        val isCentered = abs(r.centerX() - size.width / 2) / size.width < 0.15f &&
                abs(r.centerY() - size.height / 2) / size.height < 0.15f
        // Head-turn actions skip the frontal test, because the head is expected to turn.
        val headFrontal: Boolean = if (actionType in arrayOf(
                ActionType.HeadDown,
                ActionType.HeadUp,
                ActionType.HeadRight,
                ActionType.HeadLeft
            )
        ) {
            true
        } else {
            val wY = baseFaceData.weightedHeadEulerAngleYScore
            // Frontal here means the absolute weighted yaw is below 25.5 and headPitch lies
            // between about 0.916 (1/1.092) and 1.536; a missing yaw score counts as 0.
            abs(wY ?: 0f) < 25.5f &&
                    baseFaceData.headPitch < 1.536f && 1 / baseFaceData.headPitch < 1.092f
        }
        // With scale 1 the margin is 0.119. A 1000 px face in a 1000 px frame gives 0.79 − 0.55 =
        // 0.24, which exceeds it, so too_close is added. Zoom actions never get size hints.
        val isFaceTooClose =
            actionType !in arrayOf(ActionType.ZoomIn, ActionType.ZoomOut) &&
                    r.width() * 0.79f / size.width - ovalRatio > scale * 0.07f * 1.7f
        // A 300 px face in a 1000 px frame gives 0.237, which is below 0.25, so too_far is added.
        val isFaceTooFar = actionType !in arrayOf(ActionType.ZoomIn, ActionType.ZoomOut) &&
                r.width() * 0.79f / size.width < 0.25f
        val hints = arrayListOf<String>()
        if (isFaceTooFar) {
            hints += "too_far"
        }
        if (isFaceTooClose) {
            hints += "too_close"
        }
        if (!headFrontal) {
            hints += "not_frontal"
        }
        if (!isCentered) {
            hints += "not_centered"
        }
        // joinToString uses ", " as the separator, so two problems yield, for example, "too_far,
        // not_centered".
        hint = hints.takeIf { it.isNotEmpty() }?.joinToString()
        // the hint is only reported when something is wrong
        if (hint != null) {
            listener.setHint(baseFaceData, hint)
        }
    }

    /**
     * Writes at most once, and only after logRecordStart has run. The face snapshot, when given,
     * is paired with itself.
     */
    fun logRecordFinish(message: String, faceData: FaceAnalysis? = null) {
        if (!recordFinishLogged && recordStartLogged) {
            JournalLogger.enqueue(
                JournalEntry.Builder(JournalEntry.EventType.ACTION_RECORD_FINISH)
                    .withScenarioSessionId(listener.currentSessionId)
                    .withActionSessionId(actionSessionId)
                    .withContext(
                        JournalEntry.Context(
                            listener.actions.actions,
                            getActionType()?.name ?: "",
                            listener.sessionInfo,
                            message = message,
                            podiumOutput = faceData?.let { buildJournalPair(it, it).first },
                        )
                    )
                    .build()
            )
            recordFinishLogged = true
        }
    }

    /**
     * The video shares the random or copied file name from ActionParams, so copied actions point
     * at the same file.
     */
    fun getVideoPath() = "$fileName.mp4"

    /**
     * Fixes the face box, switches to STARTED, journals the fixed face and the record start, and
     * shows the subclass's default result code.
     */
    protected open fun startAction(faceData: FaceAnalysis, pureFaceData: FaceAnalysis) {
        boundRect = faceData.boundingBox
        mode = ActionMode.STARTED
        logFaceFixed(faceData, pureFaceData)

        logRecordStart()
        listener.setResultCode(defaultResult)

        // the time limit is counted from here
        startTime = SystemClock.elapsedRealtime()
        // Stays -1 unless a later STARTED frame carries a lastBestFramePtsUs.
        lastBestFramePtsUs = -1L
        // The first progress check runs 500 ms after start; later checks run every 50 ms.
        BackgroundTasks.runDelayed(500L) { checkProgress() }
    }

    /**
     * In default mode, success needs COMPLETED with less than 2000 ms of the 5000 ms limit left,
     * so at least 3000 ms must have elapsed. A step completed at 1200 ms therefore succeeds on the
     * first tick after 3000 ms. In simple mode, success comes on the first tick after COMPLETED.
     * In enhanced mode, success needs COMPLETED once elapsed time passes attemptLimit, or 600. A
     * timeout fires once elapsed time passes 10000 ms in simple mode and 5000 ms otherwise, and
     * the result code is cleared.
     */
    private fun checkProgress() {
        if (pauseProcessing) return
        val (timeLimit, timePadding) = when {
            isEnhancedMode -> Pair(CoreInternal.attemptLimit ?: 600, 0)
            isSimpleMode -> Pair(10, 0)
            else -> Pair(5000, 2000)
        }
        val remainingTime = startTime + timeLimit - SystemClock.elapsedRealtime()
        if (isSimpleMode && mode == ActionMode.COMPLETED ||
            (!isSimpleMode && mode == ActionMode.COMPLETED && remainingTime < timePadding)) {
            mode = ActionMode.SUCCESS
            finishAction("Action success", true)
        } else {
            val pastTime = SystemClock.elapsedRealtime() - startTime
            if (isSimpleMode && pastTime > 10000L || !isSimpleMode && pastTime > 5000L) {
                listener.setResultCode(null)
                mode = ActionMode.TIMEOUT
                finishAction("Action timeout", false)
            } else {
                BackgroundTasks.runDelayed(50L) { checkProgress() }
            }
        }
    }

    /**
     * Idempotent: once actionFinished is set, later calls return at once. The MD5 of the video is
     * computed only when calculateHash is true, which checkProgress passes only on success.
     */
    fun finishAction(message: String, calculateHash: Boolean) {
        if (actionFinished) return
        logRecordFinish(message)
        var videoMD5 : String? = null
        // The second block reads the videoMD5 written by the first. It stays null when hashing is
        // skipped or throws, and a failure is journaled as an error rather than rethrown.
        BackgroundTasks.execute({
            if (calculateHash) {
                try {
                    val video = ComponentInitializer.fileFor(CoreInternal.context, getVideoPath())
                    videoMD5 = HashUtils.toHex(HashUtils.md5(video))
                } catch (e: Exception) {
                    JournalLogger.logError(
                        "Failed to calculate MD5: $e",
                        scenarioSessionId = listener.currentSessionId,
                        actionSessionId = actionSessionId,
                    )
                }
            }
        },{
            JournalLogger.enqueue(
                JournalEntry.Builder(JournalEntry.EventType.ACTION_FINISH)
                    .withScenarioSessionId(listener.currentSessionId)
                    .withActionSessionId(actionSessionId)
                    .withContext(
                        JournalEntry.Context(
                            listener.actions.actions,
                            getActionType()?.name ?: "",
                            listener.sessionInfo,
                            message = message,
                            videoMD5 = videoMD5
                        )
                    )
                    .build()
            )
        })
        // Set synchronously after the background work is scheduled, not after it runs.
        actionFinished = true
    }

    fun logRecordSaved() {
        JournalLogger.enqueue(
            JournalEntry.Builder(JournalEntry.EventType.ACTION_RECORD_SAVED)
                .withScenarioSessionId(listener.currentSessionId)
                .withActionSessionId(actionSessionId)
                .withContext(
                    JournalEntry.Context(
                        listener.actions.actions,
                        getActionType()?.name ?: "",
                        listener.sessionInfo,
                    )
                )
                .build()
        )
    }

    /**
     * faceCount is optional and passed through to the journal context unchanged.
     */
    fun logRestart(message: String, faceCount: Int?) {
        JournalLogger.enqueue(
            JournalEntry.Builder(JournalEntry.EventType.ACTION_RESTART)
                .withScenarioSessionId(listener.currentSessionId)
                .withActionSessionId(actionSessionId)
                .withContext(
                    JournalEntry.Context(
                        listener.actions.actions,
                        getActionType()?.name ?: "",
                        listener.sessionInfo,
                        message,
                        faceCount = faceCount,
                    )
                )
                .build()
        )
    }

    /**
     * In PREPARING, ready frames must persist for more than 800 ms. The first ready frame stamps
     * the time and any unready frame resets it, so ready frames at 0, 300 and 900 ms start the
     * action on the 900 ms frame. In STARTED, checkCompleted switches to COMPLETED.
     */
    protected open fun processStatuses(
        faceData: FaceAnalysis,
        pureFaceData: FaceAnalysis,
        statuses: List<FaceStatus>
    ) {
        when (mode) {
            ActionMode.PREPARING -> {
                listener.setResultCode(statuses.toResultCode())
                if (isReadyToStart(statuses)) {
                    if (firstFaceDetectedTime == Long.MAX_VALUE) {
                        firstFaceDetectedTime = SystemClock.elapsedRealtime()
                    } else {
                        if (SystemClock.elapsedRealtime() - firstFaceDetectedTime > 800L) {
                            startAction(faceData, pureFaceData)
                        }
                    }
                } else {
                    firstFaceDetectedTime = Long.MAX_VALUE
                }
            }
            ActionMode.STARTED -> {
                if (checkCompleted(faceData, statuses)) {
                    mode = ActionMode.COMPLETED
                    listener.setResultCode(
                        if (this.isEnhancedMode)
                            OvalStepIds.ENHANCED_COMPLETED else OvalStepIds.COMPLETED
                    )
                }
                // Moving or Still overrides the result code, even the completion code set just
                // above in the same call.
                if (statuses.contains(Moving) || statuses.contains(Still)) {
                    listener.setResultCode(statuses.toResultCode())
                }
            }
            else -> Unit // other modes need no processing
        }
    }

    /**
     * Measures the frame, stores tolerance details on faceData for the journal, builds the status
     * list, runs the state machine and publishes the statuses. The hints are computed first, from
     * the mode before this frame is processed.
     */
    open fun analyze(
        analyzedSize: Size,
        faceData: FaceAnalysis,
        pureFaceData: FaceAnalysis,
        statusesFromDescendants: List<FaceStatus> = emptyList()
    ) {
        val r = faceData.boundingBox
        updateHints(analyzedSize, faceData)
        // Centered needs both offsets below 0.075 of the frame size.
        val isCentered = abs(r.centerX() - analyzedSize.width / 2) / analyzedSize.width < 0.075f &&
                abs(r.centerY() - analyzedSize.height / 2) / analyzedSize.height < 0.075f

        // With ovalRatio 0.55 and scale 1, the relative width 0.79·w/frame must stay within
        // 0.48..0.62. In a 1000 px frame that means a face about 608..785 px wide; outside that
        // range TooFar or TooClose is added.
        val isFaceTooFar =
            ovalRatio - r.width() * 0.79f / analyzedSize.width > scale * 0.07f

        val isFaceTooClose =
            r.width() * 0.79f / analyzedSize.width - ovalRatio > scale * 0.07f

        // These fields are written only when still null, so values already present on this
        // FaceAnalysis are kept.
        if (faceData.additionCenterTolerance == null) {
            faceData.additionCenterTolerance = 0.075f
            faceData.additionCenterPointDeviation = SizeF(
                (abs(r.centerX() - analyzedSize.width / 2) / analyzedSize.width),
                (abs(r.centerY() - analyzedSize.height / 2) / analyzedSize.height))
        }

        if (faceData.additionRelativeFaceSizeTolerance == null) {
            faceData.additionRelativeFaceSizeTolerance =
                scale * 0.07f
            faceData.additionRelativeFaceSize = r.width() * 0.79f / analyzedSize.width
        }

        // Kept for getLastFaceDataOrNull and for subclasses reading pureFaceData.
        lastFaces = faceData
        this.pureFaceData = pureFaceData
        // One eye below 0.15 is enough to mark the eyes closed.
        val isEyesClosed = faceData.leftEyeOpenProbability < 0.15 ||
                faceData.rightEyeOpenProbability < 0.15
        val headFrontal =
            (abs(faceData.weightedHeadEulerAngleYScore ?: 0F) < 15f
                    && (1 / faceData.headPitch > 0.96
                    || faceData.headPitch > 0.84))
        // Missing scores default so they raise no status: mask and glasses scores count as 0,
        // light as 1 (not Dark) and sharpness as 250 (not Blurred).
        val frameFaceStatuses = listOf(
            if (isCentered) Centered else null,
            if (isFaceTooFar) TooFar else null,
            if (isFaceTooClose) TooClose else null,
            if (headFrontal) Frontal else null,
            if (isEyesClosed) EyesClosed else null,
            if ((faceData.weightedMaskScore ?: 0F) > this.yawLimit) Rotated else null,
            if ((faceData.weightedGlassesScore ?: 0F) > this.pitchLimit) Tilted else null,
            if ((faceData.faceLight ?: 1F) < 0.3f) Dark else null,
            if ((faceData.sharpness ?: 250F) < 150f) Blurred else null,
        ).filterNotNull()
        // Statuses from subclasses come first; the order does not matter to contains checks.
        val statusesAll = statusesFromDescendants.filterNotNull() + frameFaceStatuses
        processStatuses(faceData, pureFaceData, statusesAll)
        // Only frames processed while STARTED update the best-frame timestamp, so it ends up as
        // the last such frame that carried one.
        if (mode == ActionMode.STARTED) {
            faceData.lastBestFramePtsUs?.let { lastBestFramePtsUs = it }
        }
        listener.setStatuses(statusesAll)
    }

    /**
     * Needs Centered and Frontal and none of the problem statuses; an empty list is never ready.
     */
    protected open fun isReadyToStart(statuses: List<FaceStatus>): Boolean {
        return statuses.isNotEmpty() &&
                statuses.contains(Centered) &&
                !statuses.contains(TooClose) &&
                !statuses.contains(Rotated) &&
                !statuses.contains(Tilted) &&
                !statuses.contains(Dark) &&
                !statuses.contains(Blurred) &&
                !statuses.contains(TooFar) &&
                !statuses.contains(EyesClosed) &&
                statuses.contains(Frontal)
    }

    /**
     * Resets the shown code to FACE_NOT_IN_OVAL, since an empty list maps to it. It is skipped
     * after TIMEOUT or HINTS_OVERFLOW so the final state is not overwritten.
     */
    fun updateResult() {
        if (mode in setOf(ActionMode.TIMEOUT, ActionMode.HINTS_OVERFLOW)) {
            return
        }
        listener.setResultCode(emptyList<FaceStatus>().toResultCode())

    }

    /**
     * The first match wins. [Centered, Frontal, TooClose, Blurred] gives BLURRED, and [Centered,
     * Frontal, Moving, TooFar] gives MOVING. A list without Centered gives FACE_NOT_IN_OVAL unless
     * Blurred or Dark come first.
     */
    private fun List<FaceStatus>.toResultCode(): Int {
        return when {
            this.contains(Blurred) ->
                OvalStepIds.BLURRED
            this.isEmpty() ->
                OvalStepIds.FACE_NOT_IN_OVAL
            this.contains(Dark) ->
                OvalStepIds.DARK
            !this.contains(Centered) ->
                OvalStepIds.FACE_NOT_IN_OVAL
            this.contains(Rotated) ->
                OvalStepIds.HEAD_TURNED
            this.contains(Tilted) ->
                OvalStepIds.HEAD_TURNED
            this.contains(Still) ->
                OvalStepIds.STILL
            this.contains(Moving) ->
                OvalStepIds.MOVING
            this.contains(TooClose) ->
                OvalStepIds.TOO_CLOSE
            this.contains(TooFar) ->
                OvalStepIds.TOO_FAR
            !this.contains(Frontal) ->
                OvalStepIds.NOT_FRONTAL
            this.contains(EyesClosed) ->
                OvalStepIds.EYES_CLOSED
            else -> {
                this@LivenessAction.resolveCustomCode(this) ?: OvalStepIds.ACTION_HINT
            }
        }
    }

    /**
     * Only halts the checkProgress loop; mode, listener updates and analyze are unaffected.
     */
    fun freeze() {
        pauseProcessing = true
    }

    /**
     * Decodes the frame at lastBestFramePtsUs from the recorded video. A null frame throws through
     * the !!, and the retriever is released in either case.
     */
    fun getBestFrame(): Bitmap {
        val frameRetriever = MediaMetadataRetriever()
        try {
            frameRetriever.setDataSource(
                ComponentInitializer.fileFor(CoreInternal.context, getVideoPath()).absolutePath
            )
            val bestFrame = frameRetriever
                .getFrameAtTime(lastBestFramePtsUs)

            return bestFrame!!
        } finally {
            frameRetriever.release()
        }
    }

    /**
     * True in every mode except PREPARING; in PREPARING it is true only when the statuses are
     * ready to start.
     */
    fun isReadyToProcess(statuses: List<FaceStatus>): Boolean {
        return mode == ActionMode.PREPARING && isReadyToStart(statuses) || mode != ActionMode.PREPARING
    }

    /**
     * Returns a pair: the first value holds pureFaceData's raw model values, the second holds
     * faceData's. Both take the addition tolerance fields from faceData and the weighted scores
     * from pureFaceData.
     */
    fun buildJournalPair(
        faceData: FaceAnalysis,
        pureFaceData: FaceAnalysis
    ) = JournalEntry.Context.ModelOutput(
        boundingBox = pureFaceData.boundingBox,
        upDown = pureFaceData.headPitch,
        smile = pureFaceData.smileScore,
        eyeBlink = pureFaceData.leftEyeOpenProbability,
        leftRight = pureFaceData.headEulerAngleY,
        scoreMask = pureFaceData.maskScore,
        scoreGlasses = pureFaceData.glassesScore,
        faceBrightness = pureFaceData.faceLight,
        frameScore = pureFaceData.frameScore,
        sharpness = pureFaceData.sharpness,
        additionCenterPointDeviation = faceData.additionCenterPointDeviation,
        additionCenterTolerance = faceData.additionCenterTolerance,
        additionRelativeFaceSize = faceData.additionRelativeFaceSize,
        additionRelativeFaceSizeTolerance = faceData.additionRelativeFaceSizeTolerance,
        weightedGlassesScore = pureFaceData.weightedGlassesScore,
        weightedMaskScore = pureFaceData.weightedMaskScore,
        weightedSmileScore = pureFaceData.weightedSmileScore,
        weightedHeadEulerAngleYScore = pureFaceData.weightedHeadEulerAngleYScore,
    ) to JournalEntry.Context.ModelOutput(
        faceData.boundingBox,
        faceData.headPitch,
        faceData.smileScore,
        faceData.leftEyeOpenProbability,
        faceData.headEulerAngleY,
        faceData.maskScore,
        faceData.glassesScore,
        faceData.faceLight,
        faceData.frameScore,
        faceData.sharpness,
        additionCenterPointDeviation = faceData.additionCenterPointDeviation,
        additionCenterTolerance = faceData.additionCenterTolerance,
        additionRelativeFaceSize = faceData.additionRelativeFaceSize,
        additionRelativeFaceSizeTolerance = faceData.additionRelativeFaceSizeTolerance,
        weightedGlassesScore = pureFaceData.weightedGlassesScore,
        weightedMaskScore = pureFaceData.weightedMaskScore,
        weightedSmileScore = pureFaceData.weightedSmileScore,
        weightedHeadEulerAngleYScore = pureFaceData.weightedHeadEulerAngleYScore,
    )

    /**
     * The faceData from the latest analyze call, or null before the first call.
     */
    fun getLastFaceDataOrNull() = lastFaces

    /**
     * checkProgress and processStatuses move through PREPARING, STARTED and COMPLETED to SUCCESS
     * or TIMEOUT. TIMEOUT and HINTS_OVERFLOW also stop hints and updateResult.
     */
    enum class ActionMode {
        PREPARING,
        STARTED,
        COMPLETED,
        SUCCESS,
        TIMEOUT,
        HINTS_OVERFLOW,
        ERROR_NO_IMAGE_FOR_ANALYSE
    }

    /**
     * Statuses are singleton objects, so list membership checks compare the same instances.
     */
    interface FaceStatus

    object Centered : FaceStatus

    object TooFar : FaceStatus

    object TooClose : FaceStatus

    object Rotated : FaceStatus

    object Tilted : FaceStatus

    object Blurred : FaceStatus

    object EyesClosed : FaceStatus

    object Dark : FaceStatus

    object Frontal : FaceStatus

    /**
     * analyze never produces Moving or Still itself; they arrive only through
     * statusesFromDescendants.
     */
    object Moving : FaceStatus

    object Still : FaceStatus

    /**
     * Receives the UI-facing state and supplies the scenario context that every journal entry is
     * built from.
     */
    interface ActionListener {
        fun setHint(faceAnalysis: FaceAnalysis?, hint: String?)

        fun setTimeMs(value: Long)

        fun setScale(value: Float)

        fun setStatuses(value: List<FaceStatus>)

        fun setActionMode(value: ActionMode)

        val actions: JournalEntry.Context

        /**
         * Receives null on timeout to clear the shown code.
         */
        fun setResultCode(hint: Int?)

        val sessionInfo: JournalEntry.Context.Attempts

        val currentSessionId: String
    }

    companion object
}
