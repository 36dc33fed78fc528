/*
 * Runs a camera-based liveness check: it opens the front or rear camera with Camera2, shows a
 * preview, feeds throttled frames to a face analyzer and records a video clip for each action that
 * LivenessActionSession requests. Start-up runs in this order: onCreate picks the camera and
 * sizes, onStart checks the license and camera permission, and the camera opens once layout is
 * done. A capture session is then built over the preview, the analysis ImageCapture and, on
 * non-legacy devices, a persistent MediaRecorder surface. Analysis results drive the oval overlay,
 * a debug panel, a one-time screen-brightness boost and the action session. Every outcome, whether
 * success, error or cancellation, goes through postResult, which sets the activity result and
 * finishes.
 */
package com.zenmebex.liveness.sdk.screens

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.JournalEntry.Context.CameraInfo
import com.zenmebex.liveness.sdk.media.ImageCapture
import com.zenmebex.liveness.sdk.media.RenderScriptYuvConverter
import com.zenmebex.liveness.sdk.media.YuvFrame
import com.zenmebex.liveness.sdk.widgets.OzOvalView
import app.core.BasePermissionActivity
import core.CameraSizes
import app.core.DeviceChecker
import app.core.LivenessActionSession
import app.core.JournalLogger as ResolutionLogger
import databinding.CameraActivityBinding
import liveness.face.FaceAnalysisListener
import liveness.face.FaceAnalysisListener.FaceAnalysis
import liveness.face.FaceAnalyzer
import app.storage.ComponentInitializer
import app.journal.JournalLogger
import app.license.LicenseManager
import sdk.liveness.session.Cancellable
import sdk.liveness.session.ErrorHandler
import sdk.liveness.session.LivenessSdk
import app.liveness.capture.CaptureMedia as MediaResult
import app.localization.LocalizationWrapper
import res.OzStrings
import liveness.network.DeviceNames
import utils.ViewHelpers
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

@Suppress("OVERRIDE_DEPRECATION")
class Camera2ActionActivity : BasePermissionActivity(),
    ErrorHandler {

    /**
     * Static state shared by every instance. The error handler is held only weakly, so the
     * activity never keeps the caller's handler alive.
     */
    companion object {
        private var errorHandlerRef: WeakReference<ErrorHandler>? = null
        private val logoBitmap: Bitmap by lazy { WatermarkPlaceholderProvider.getInstance() }

        /**
         * Clears any previous reference before storing the new one. A null handler leaves no
         * handler registered.
         */
        private fun setErrorHandler(errorHandler: ErrorHandler?) {
            errorHandlerRef?.clear()
            errorHandlerRef = errorHandler?.let { WeakReference(it) }
        }

        /**
         * Stores the error handler as a side effect, so it applies to the next activity started
         * from the returned intent. Attempts counts are put into the intent only when non-null, so
         * a missing extra means "not given" rather than zero.
         */
        fun buildIntent(
            context: Context,
            actions: Array<String>,
            attempts: Int?,
            totalAttempts: Int?,
            allowDebugVisualization: Boolean,
            errorHandler: ErrorHandler?
        ): Intent {
            setErrorHandler(errorHandler)
            return Intent(context, Camera2ActionActivity::class.java).apply {
                putExtra("com.zenmebex.liveness.sdk.ACTIONS", actions)
                attempts?.let { putExtra("com.zenmebex.liveness.sdk.ATTEMPTS", it) }
                totalAttempts?.let { putExtra("com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS", it) }
                putExtra("com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION", allowDebugVisualization)
            }
        }
    }

    /**
     * A fresh random id for each activity instance. It tags journal entries, error logs and the
     * action session through actionListener.sessionId.
     */
    private val scenarioSessionId = UUID.randomUUID().toString().apply {
        DeviceNames.model = this
    }
    /**
     * Legacy mode (API 22 or lower, or a device earlier flagged as fatal) records through
     * ImageCapture's own recorder instead of a MediaRecorder surface. The value is fixed when the
     * activity is constructed.
     */
    private val legacyCamera: Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || DeviceChecker.isFatalDevice()

    private val cameraManager: CameraManager by lazy {
        getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Needs API 23 for persistent input surfaces, so it throws in legacy mode or below M. A
     * throwaway recorder that writes to /dev/null is prepared and released against the surface.
     * This binds it to an encoder once before initAndCollectSurfaces hands it to the capture
     * session, and record later attaches a real recorder to the same surface.
     */
    private val mediaRecorderSurface: Lazy<Surface> = lazy {
        if (legacyCamera || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw IllegalStateException()
        }
        val inputSurface = MediaCodec.createPersistentInputSurface()
        createMediaRecorder(inputSurface, "/dev/null").apply {
            prepare()
            release()
        }
        inputSurface
    }

    /**
     * In legacy mode the capture buffers use the video size, because this reader also produces the
     * recorded video. Otherwise they use the analyzer input size from computePreviewSize. Both
     * depend on videoSize, so this must not be read before setUpCamera has set it.
     */
    private val imageCapture: Lazy<ImageCapture> = lazy {
        val size: Size = if (legacyCamera) {
            videoSize
        } else {
            computePreviewSize()
        }
        ImageCapture(size.width, size.height, imageListener)
    }

    /**
     * Both requests read session.device, so they can only be built after the capture session
     * exists. They are lazy and built once, and reused each time recording starts or stops.
     */
    internal val previewRequest: CaptureRequest by lazy {
        createPreviewRequest(false)
    }

    private val recordRequest: CaptureRequest by lazy {
        createPreviewRequest(true)
    }

    // Minimal time between two analyzed frames, in milliseconds
    private val frameInterval = 33
    /**
     * Set when openCamera runs. The brightness check ignores the first second after this time.
     */
    private var scenarioStartTime = 0L
    /**
     * Time of the last frame sent to the analyzer, compared against frameInterval in
     * imageListener.
     */
    private var onceInTime = 0L

    /**
     * Set by postResult from any thread and read on the main thread before opening the camera.
     * This stops a queued open once the activity is already finishing.
     */
    @Volatile
    private var destroyed = false

    /**
     * Context wrapped with the configured localization code in attachBaseContext.
     * getLocalizedString prefers it over the activity's own resources.
     */
    private var localeContext: Context? = null
    private lateinit var binding: CameraActivityBinding

    /**
     * Only one of these two recorders is used, depending on legacyCamera. Both are non-null only
     * while an action is recording.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var videoRecorder: ImageCapture.Releasable? = null

    /**
     * lateinit: set in setUpCamera only when the sensor orientation matches a known Rotation.
     * Otherwise the activity ends with result 10.
     */
    private lateinit var orientation: RenderScriptYuvConverter.Rotation
    private lateinit var videoSize: Size
    /**
     * Chosen in setUpCamera. It stays null when the camera reports no target FPS range of 30 or
     * below, and then no FPS range is set on capture requests.
     */
    private var fpsRange: Range<Int>? = null

    internal lateinit var actionsDelegate: LivenessActionSession

    /**
     * Callbacks for LivenessActionSession. The session starts recording through showMessage and
     * ends it through showSuccess (clip kept) or resetFaceState (treated as a cancel). It also
     * reports terminal states that map to result codes.
     */
    private val actionListener = object : LivenessActionSession.Host {

        // Camera details gathered in setUpCamera and exposed to the action session as journalInfo.
        private var cameraInfo: CameraInfo? = null

        override val sessionId: String get() = scenarioSessionId

        override val journalInfo: CameraInfo? get() = cameraInfo

        // The title doubles as the recording's file name. The analyzer is reset so each action
        // starts from fresh face state.
        override fun showMessage(title: String) {
            JournalLogger.logMessage("OzLivenessSDK", "start record action")
            record(title)
            customFaceAnalyzer.reset()
        }

        override fun showSuccess() {
            JournalLogger.logMessage("OzLivenessSDK", "stop record action")
            stopRecord(false)
        }

        override val ovalView: OzOvalView get() = binding.ozOval

        // Result code 4 is the attempts-exhausted result, which postResult maps to a localized
        // message.
        override fun onAttemptsExhausted() {
            postResult(4)
        }

        // A non-null list ends with code -1, the Activity.RESULT_OK value, and carries the clips.
        // A null list ends with code 6, which has no error message.
        override fun onActionsFinished(results: List<MediaResult.VideoMedia>?) {
            JournalLogger.logMessage("OzLivenessSDK", "no more actions. has result ${results != null}")
            if (results != null) {
                postResult(-1, results)
            } else {
                postResult(6)
            }
        }

        // Returns the base context, not the activity or the localized wrapper.
        override val context: Context get() = this@Camera2ActionActivity.baseContext

        override fun onTimeoutLimitReached() {
            JournalLogger.logMessage("OzLivenessSDK", "action time out")
            showTimeoutDialog()
        }

        override val activity: Activity get() = this@Camera2ActionActivity

        override val previewView: TextView get() = binding.scanHint

        override fun showHint(hint: Int?) {
            binding.hintText.text = hint?.let { getLocalizedString(it) }
        }

        // Stops with destroying = true, so a failure while stopping is only logged and does not
        // end the activity.
        override fun resetFaceState() {
            JournalLogger.logMessage("OzLivenessSDK", "cancel record action")
            stopRecord(true)
        }

        fun setJournalInfo(info: CameraInfo?) {
            this.cameraInfo = info
        }

    }

    /**
     * Registered with LivenessSdk in onCreate so the host app can cancel a running check, which
     * ends with code 7.
     */
    private val cancellable = object : Cancellable {
        override fun cancel() {
            postResult(7)
        }
    }

    private lateinit var customFaceAnalyzer: FaceAnalyzer

    /**
     * Set in onOpened and cleared on disconnect. onStop closes it.
     */
    private var cameraDevice: CameraDevice? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Handler for the camera callbacks and repeating requests. It exists between
     * onPermissionGranted and onStop.
     */
    internal var backgroundHandler: Handler? = null
    private var cameraId: String? = null
    internal lateinit var session: CameraCaptureSession
    private lateinit var previewSurface: Surface
    private lateinit var previewSize: Size
    private val imageConverter = RenderScriptYuvConverter()
    /**
     * Throttles analysis to one frame per frameInterval. For example, frames at 0, 20 and 40 ms
     * after the last accepted one: 0 passes, 20 is skipped (20 < 33) and 40 passes. onceInTime
     * moves only when conversion succeeds, so a failed frame does not use up the slot. A
     * conversion error still goes to onError, which ends the activity.
     */
    private val imageListener: (YuvFrame) -> Unit = { image ->
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (elapsedRealtime - onceInTime > frameInterval) {
            val argb = try {
                imageConverter.convertToTensor(image, computePreviewSize(), orientation)
            } catch (e: Exception) {
                onError(e)
                null
            }
            if (argb != null) {
                onceInTime = elapsedRealtime
                customFaceAnalyzer.enqueue(argb to image.timestampMicros)
            }
        }
    }

    /**
     * Receives analysis results and maps the face box onto the screen. It then updates the debug
     * text and may boost brightness before handing the result to the action session.
     */
    private val faceAnalysisListener = object : FaceAnalysisListener {
        // Reused for each frame. Its top is never set, so it stays 0 and the rect spans the whole
        // view height.
        private val rect = Rect()

        override fun onFrameAnalyzed(
            result: FaceAnalysis,
            pureFaceData: FaceAnalysis,
            bestImage: ByteArray?
        ) {
            // Scales the analyzed frame to fill the view height and centers it horizontally. For a
            // 1080x2340 view and a 480x640 frame: ratio 3.656, width 1755, left (1080-1755)/2 =
            // -337, right 1418. The frame overflows the sides equally.
            val ratio = binding.root.height.toFloat() / result.analyzedSize.height
            val width = (result.analyzedSize.width * ratio).toInt()
            rect.left = (binding.root.width - width) / 2
            rect.right = rect.left + width
            rect.bottom = binding.root.height

            // The mapped face box is passed through centerRect with the view's horizontal center
            // before it is given to the oval.
            binding.ozOval.faceRect = (
                ViewHelpers.centerRect(
                    ViewHelpers.mapFaceRect(
                        result.boundingBox,
                        result.analyzedSize,
                        rect
                    ), binding.root.width / 2
                )
            )

            // Local helper that formats each score to two decimals for the debug panel.
            fun Float?.format(): String {
                return String.format("%.2f", this)
            }
            binding.debugPanel.text = "analyzedSize ${result.analyzedSize}\n" +
                    "boundingBox ${result.boundingBox}\n" +
                    "leftEyeOpenProbability ${result.leftEyeOpenProbability.format()}\n" +
                    "rightEyeOpenProbability ${result.rightEyeOpenProbability.format()}\n" +
                    "headEulerAngleY ${result.headEulerAngleY.format()}\n" +
                    "headEulerAngleZ ${result.headEulerAngleZ.format()}\n" +
                    "smilingProbability ${result.smileScore.format()}\n" +
                    "upDown ${result.headPitch.format()}\n" +
                    "maskProbability ${result.maskScore.format()}\n" +
                    "glassesProbability ${result.glassesScore.format()}\n" +
                    "brightness  ${result.brightness.format()}\n" +
                    "face light  ${result.faceLight.format()}\n" +
                    "sharpness  ${result.sharpness.format()}\n" +
                    "weighted glasses score  ${result.weightedGlassesScore.format()}\n" +
                    "weighted masks score  ${result.weightedMaskScore.format()}\n" +
                    "weighted smiling score  ${result.weightedSmileScore.format()}\n" +
                    "weighted headEulerAngleY score  ${result.weightedHeadEulerAngleYScore.format()}\n" +
                    "frame score  ${result.frameScore.format()}"

            // A missing brightness counts as 1, so it never triggers. The boost also waits until
            // more than 1000 ms have passed since the camera was opened, so early dark frames are
            // ignored. adjustBrightness itself runs only once.
            if ((result.brightness ?: 1F) < 0.3F &&
                SystemClock.elapsedRealtime() - scenarioStartTime > 1000
            ) {
                adjustBrightness(result.brightness ?: 1F)
            }

            actionsDelegate.onFaceData(result, pureFaceData, bestImage)
        }

        // Analysis errors go to the action session as a frame result with no face data.
        override fun onAnalysisError(errorCode: Int, image: ByteArray?) {
            actionsDelegate.handleFrameResult(errorCode, image, null, null)
        }
    }

    /**
     * Keeps a locale-wrapped copy of the base context for strings, while the activity itself uses
     * the unwrapped base.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        localeContext =
            LocalizationWrapper.wrap(
                newBase,
                LivenessSdk.config.localizationCode
            )
    }

    /**
     * Logs after super, which normally finishes the activity. onStop then also calls finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        JournalLogger.logMessage("OzLivenessSDK", "back or close pressed")
    }

    /**
     * Order matters here. actionsDelegate must exist before setUpCamera, which sets
     * recordingEnabled and may call postResult, which reads currentAction. The views are inflated
     * after setUpCamera, so initViews can use previewSize when it was chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        JournalLogger.logMessage("OzLivenessSDK", "Liveness activity onCreate")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        LivenessSdk.activeSessionRef = WeakReference(cancellable)
        allowDebugVisualization =
            intent.getBooleanExtra("com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION", false)
        actionsDelegate = LivenessActionSession(intent, actionListener)
        setUpCamera()
        initViews()
    }

    /**
     * Clears the SDK's active-session reference only if it still points at this activity's
     * cancellable, so a newer session is not removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (LivenessSdk.activeSessionRef?.get() == cancellable) {
            LivenessSdk.activeSessionRef = null
        }

        // Each release runs in its own try, so one failure does not skip the rest.
        // initializedValue avoids creating the surface or ImageCapture just to release them.
        listOf<() -> Unit?>(
            { mediaRecorder?.release() },
            { mediaRecorderSurface.initializedValue()?.release() },
            { imageCapture.initializedValue()?.close() },
            { imageConverter.release() }
        ).forEach {
            try {
                it.invoke()
            } catch (e: Exception) {
                JournalLogger.logMessage("OzLivenessSDK", "exception in onDestroy: ${e.message}")
            }
        }
    }

    /**
     * The logged text is the message followed by the stack trace. An IllegalStateException whose
     * message mentions CameraDevice ends with camera error 5; anything else ends with unknown
     * error 3. The error extra carries the message, or the exception's simple class name when
     * there is none.
     */
    override fun onError(throwable: Throwable) {
        val error = "${throwable.message ?: ""}\n${throwable.stackTrace.joinToString("\n")}"
        JournalLogger.logMessage("OzLivenessSDK", error)
        JournalLogger.logError(
            error,
            scenarioSessionId = scenarioSessionId,
            actionSessionId = actionsDelegate.currentAction?.actionSessionId
        )
        // The registered external handler, if still alive, is told before the activity posts its
        // own result.
        errorHandlerRef?.get()?.onError(throwable)
        val errorCode = when (throwable) {
            is IllegalStateException -> when {
                throwable.message?.contains("CameraDevice") == true -> 5
                else -> 3
            }
            else -> 3
        }
        postResult(errorCode, error = throwable.message ?: throwable::class.java.simpleName)
    }

    /**
     * Runs on every start. The license check comes first, and code 11 ends the activity without
     * asking for permission. When permission is granted, the work is posted to the first child of
     * the content view, so it runs after that view is attached.
     */
    override fun onStart() {
        super.onStart()
        if (LicenseManager.isLivenessEnabled()) {
            runWithPermissions(listOf(Manifest.permission.CAMERA), {
                val content = window.decorView.findViewById<FrameLayout>(android.R.id.content)!!
                ViewHelpers.getAllChildren(content).firstOrNull()
                    ?.post { onPermissionGranted() }
            }, {
                JournalLogger.logMessage("OzLivenessSDK", "Camera permission not granted")
                finish()
            })
        } else {
            postResult(11)
        }
    }

    /**
     * openCamera is posted to the root view, so it runs after layout, when the TextureView can
     * have a SurfaceTexture. Because the post runs after this method returns, customFaceAnalyzer
     * is set before any camera frame can reach imageListener.
     */
    private fun onPermissionGranted() {
        JournalLogger.logMessage("OzLivenessSDK", "Liveness activity onStart after permission granted")
        try {
            startBackgroundThread()
            binding.root.post {
                if (!destroyed) {
                    openCamera()
                }
            }
            customFaceAnalyzer = FaceAnalyzer(faceAnalysisListener)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Builds the dialog on the UI thread and swallows failures, such as the activity already
     * finishing.
     */
    private fun showTimeoutDialog() {
        try {
            runOnUiThread {
                try {
                    AlertDialog.Builder(
                        this,
                        LivenessSdk.config.customization.dialogStyle.theme
                    )
                        .setTitle(getLocalizedString(OzStrings.DIALOG_TIMEOUT))
                        .setMessage(getLocalizedString(OzStrings.TIMEOUT_DESCRIPTION))
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener {
                            onTimeoutDialogDismissed()
                        }
                        .show()
                } catch (ignored: Exception) {
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Dismissing the timeout dialog (OK or otherwise) tells the action session to finish the
     * current action and begin a new attempt.
     */
    private fun onTimeoutDialogDismissed() {
        actionsDelegate.finishActionWithMessage("restart after timeout. New attempt", null)
    }

    /**
     * Leaving the foreground freezes the current action, closes the camera, joins the background
     * thread and finishes the activity. A stopped check is never resumed.
     */
    override fun onStop() {
        JournalLogger.logMessage("OzLivenessSDK", "Liveness activity onStop")
        try {
            actionsDelegate.currentAction?.freeze()
            cameraDevice?.close()
            stopBackgroundThread()
        } catch (e: Exception) {
            JournalLogger.logMessage("OzLivenessSDK", "exception in onStop: ${e.message}")
        }
        super.onStop()
        finish()
    }

    /**
     * Camera permission is guaranteed here because this is only reached from the
     * permission-granted path in onStart. cameraId must already be set by setUpCamera.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        if (destroyed) return
        val stateCallback = object : CameraDevice.StateCallback() {
            // Stores the device before creating the session, so onStop can close it even if
            // session creation fails.
            override fun onOpened(device: CameraDevice) {
                val sessionCallback = CaptureSessionCallback(device, this@Camera2ActionActivity)
                cameraDevice = device
                try {
                    device.createCaptureSession(
                        initAndCollectSurfaces(),
                        sessionCallback, backgroundHandler
                    )
                } catch (e: Exception) {
                    this@Camera2ActionActivity.onError(e)
                }
            }

            override fun onDisconnected(device: CameraDevice) {
                try {
                    JournalLogger.logMessage("OzLivenessSDK", "Camera $cameraId has been disconnected")
                    device.close()
                    cameraDevice = null
                } catch (e: Exception) {
                    this@Camera2ActionActivity.onError(e)
                }
            }

            // A fatal device error flags the device through DeviceChecker, so later instances
            // start with legacyCamera = true. Every device error ends the activity with code 5 and
            // a readable reason.
            override fun onError(device: CameraDevice, error: Int) {
                if (error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
                    DeviceChecker.markFatalDevice()
                }
                val errorMsg = when (error) {
                    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                    else -> "Unknown"
                }
                val msg = "Camera $cameraId error: ($error) $errorMsg"
                JournalLogger.logMessage("OzLivenessSDK", msg)

                postResult(5, error = msg)
            }
        }
        // Brightness boosts are measured from this point.
        scenarioStartTime = SystemClock.elapsedRealtime()
        cameraManager.openCamera(cameraId!!, stateCallback, backgroundHandler)
    }

    /**
     * Needs the TextureView's SurfaceTexture, which exists only after layout, hence the posted
     * openCamera. The preview buffer size is set before wrapping it in a Surface. On an exception
     * the error is reported and the list built so far is returned.
     */
    private fun initAndCollectSurfaces(): List<Surface> {
        JournalLogger.logMessage("OzLivenessSDK", "initAndCollectSurfaces")
        val list = mutableListOf<Surface>()
        try {
            val surfaceTexture = binding.textureView.surfaceTexture!!
            surfaceTexture.setDefaultBufferSize(
                previewSize.width,
                previewSize.height
            )
            val textureSurface = Surface(surfaceTexture)
            // Kept for createPreviewRequest, which targets this same Surface in both preview and
            // record requests.
            previewSurface = textureSurface
            list.add(textureSurface)
            list.add(imageCapture.value.surface)
            if (!legacyCamera) {
                list.add(mediaRecorderSurface.value)
            }
        } catch (e: Exception) {
            onError(e)
        }
        return list
    }

    /**
     * One thread for the life of the camera: camera callbacks, session callbacks and repeating
     * requests all run on it.
     */
    private fun startBackgroundThread() {
        try {
            backgroundThread = HandlerThread("CameraBackground").also { it.start() }
            backgroundHandler = Handler(backgroundThread!!.looper)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * quitSafely lets messages already queued run, and join waits for the thread to end before the
     * handler is dropped.
     */
    private fun stopBackgroundThread() {
        try {
            backgroundThread?.quitSafely()
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * The file comes from ComponentInitializer for the given name. Legacy mode records through
     * ImageCapture at 30 fps with the configured bit rate, or 0 when none is set. Otherwise the
     * repeating request switches to one that also targets the recorder surface, and then a
     * MediaRecorder is bound to that persistent surface, prepared and started.
     */
    private fun record(filename: String) {
        try {
            JournalLogger.logMessage("OzLivenessSDK", "start record media recorder before")

            val file: File = ComponentInitializer.fileFor(this, filename)

            if (legacyCamera) {
                videoRecorder = imageCapture.value.createRecorder(
                    file,
                    CoreInternal.videoBitRate ?: 0,
                    30, orientation.degrees, this
                )
            } else {
                session.setRepeatingRequest(
                    recordRequest, null, backgroundHandler
                )

                mediaRecorder = createMediaRecorder(
                    mediaRecorderSurface.value, file.absolutePath
                ).apply {
                    prepare()
                    start()
                }
            }

            JournalLogger.logMessage("OzLivenessSDK", "start record media recorder after")
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Both modes release the recorder and null it, ignoring release failures. The non-legacy path
     * first switches the camera back to the preview-only request, so frames stop going to the
     * encoder surface before the recorder is released. With destroying = true any other failure is
     * only logged; otherwise it goes to onError, which ends the activity.
     */
    private fun stopRecord(destroying: Boolean) {
        fun action() {
            JournalLogger.logMessage("OzLivenessSDK", "stop record media recorder before")
            if (legacyCamera) {
                try {
                    videoRecorder?.release()
                } catch (ignored: Throwable) {
                }
                videoRecorder = null
            } else {
                session.setRepeatingRequest(
                    previewRequest, null, backgroundHandler
                )
                try {
                    mediaRecorder?.release()
                } catch (ignored: Throwable) {
                }
                mediaRecorder = null
            }
            JournalLogger.logMessage("OzLivenessSDK", "stop record media recorder after")
        }
        if (destroying) {
            try {
                action()
            } catch (e: Exception) {
                JournalLogger.logMessage("OzLivenessSDK", "error in stopRecord (cancelling): ${e.message}")
            }
        } else {
            try {
                action()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Picks the first camera facing the configured way and derives everything the later steps
     * need: orientation, preview and video sizes, FPS range and journal info. It ends early with
     * code 9 (rear) or 8 (front) when no such camera exists.
     */
    private fun setUpCamera() {
        try {
            JournalLogger.logMessage("OzLivenessSDK", "check camera")
            val facingType = if (LivenessSdk.config.useMainCamera)
                CameraCharacteristics.LENS_FACING_BACK
            else
                CameraCharacteristics.LENS_FACING_FRONT

            val cameraIdCharacteristics = cameraManager.cameraIdList
                .asSequence()
                .map {
                    it to cameraManager.getCameraCharacteristics(it)
                }
                .firstOrNull {
                    it.second.get(CameraCharacteristics.LENS_FACING) == facingType
                }

            if (cameraIdCharacteristics == null) {
                if (LivenessSdk.config.useMainCamera)
                    postResult(9)
                else
                    postResult(8)
                return
            }
            cameraId = cameraIdCharacteristics.first

            val chars = cameraIdCharacteristics.second
            val sensorRotation =
                chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Only sensor angles that match a Rotation value are accepted. An unmatched angle
            // leaves orientation unset and ends with code 10 after the rest of the setup.
            val sensorOrientation = RenderScriptYuvConverter.Rotation.values()
                .firstOrNull { it.degrees == sensorRotation }
            if (sensorOrientation != null) {
                orientation = sensorOrientation
            }
            val displayRotation = windowManager.defaultDisplay.rotation
            // When the sensor is rotated against the display, width and height are swapped before
            // choosing a preview size, so both are compared in the sensor's frame. displaySize
            // stays unswapped and is used only for logging and journal info.
            val swappedDimensions = CameraSizes.isSensorRotated(
                sensorRotation, displayRotation
            )

            val displayWidth = if (!swappedDimensions) resources.displayMetrics.widthPixels
            else resources.displayMetrics.heightPixels
            val displayHeight = if (!swappedDimensions) resources.displayMetrics.heightPixels
            else resources.displayMetrics.widthPixels
            val displaySize = Size(
                resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels
            )
            // The physical sensor size in the same (possibly swapped) frame, used for the
            // field-of-view figures below.
            val realSensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.let {
                if (swappedDimensions) it.height to it.width else it.width to it.height
            }
            val focalLengths =
                chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.toList()
                    ?: emptyList()
            // Horizontal and vertical field of view in degrees for every focal length
            val fieldsOfView = realSensorSize?.let { (sensorWidth, sensorHeight) ->
                focalLengths.map { focalLength ->
                    val doubleFocalLength = focalLength * 2
                    // Field of view = 2 * atan(sensor / (2 * focal)) in degrees. For example, a
                    // 4.8 mm wide sensor at 4 mm focal length gives atan(0.6) = 30.96 degrees, so
                    // about 61.9 degrees horizontally.
                    val horizontal =
                        (Math.atan((sensorWidth / doubleFocalLength).toDouble()).toFloat() * 2 * 180 / Math.PI).toFloat()
                    val vertical =
                        (Math.atan((sensorHeight / doubleFocalLength).toDouble()).toFloat() * 2 * 180 / Math.PI).toFloat()
                    horizontal to vertical
                }
            }

            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // Legacy mode asks for ImageReader sizes and other modes for MediaRecorder sizes. A
            // null or empty result falls back to the YUV_420_888 sizes.
            val sizes = if (legacyCamera) {
                map.getOutputSizes(ImageReader::class.java)?.run {
                    if (isEmpty()) null else this
                } ?: map.getOutputSizes(ImageFormat.YUV_420_888)
            } else {
                map.getOutputSizes(MediaRecorder::class.java)?.run {
                    if (isEmpty()) null else this
                } ?: map.getOutputSizes(ImageFormat.YUV_420_888)
            }
            videoSize = CameraSizes.chooseVideoSize(sizes)
            // Recording is enabled only for an exact 16:9 ratio as floats. 1920x1080 and 1280x720
            // both give 1.7777778 and pass, while 640x480 does not.
            actionsDelegate.recordingEnabled =
                videoSize.width.toFloat() / videoSize.height == 16f / 9
            previewSize = CameraSizes.choosePreviewSize(
                map.getOutputSizes(SurfaceTexture::class.java)!!,
                displayWidth,
                displayHeight
            )
            // Keeps ranges whose upper bound is at most 30, takes the highest upper bound present,
            // and within that group the first range in camera order. For example, from [15,15],
            // [7,30], [30,30], [15,60], the 60 is dropped and [7,30] is picked.
            fpsRange = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.asSequence()
                ?.filter { it.upper <= 30 }
                ?.groupBy { it.upper }
                ?.asSequence()
                ?.sortedByDescending { it.key }
                ?.map { it.value }
                ?.flatten()
                ?.firstOrNull()

            ResolutionLogger.logCameraResolutions(
                scenarioSessionId,
                sizes.map { "${it.width}x${it.height}" })

            JournalLogger.logMessage("OzLivenessSDK", "  displaySize - $displaySize")
            JournalLogger.logMessage("OzLivenessSDK", "  videoSize - $videoSize")
            JournalLogger.logMessage("OzLivenessSDK", "  previewSize - $previewSize")

            actionListener.setJournalInfo(
                CameraInfo(
                    CameraInfo.Point(displaySize.width, displaySize.height),
                    CameraInfo.Point(videoSize.width, videoSize.height),
                    CameraInfo.Point(previewSize.width, previewSize.height),
                    realSensorSize?.let { CameraInfo.PointF(it.first, it.second) },
                    focalLengths,
                    fieldsOfView?.map { CameraInfo.PointF(it.first, it.second) },
                    ImageCapture.avcEncoderNames
                )
            )

            // Reported last, so the camera info above is still logged for a sensor with an
            // unsupported rotation.
            if (sensorOrientation == null)
                postResult(10)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Uses TEMPLATE_RECORD for both requests, so preview and recording share the same base
     * settings. Only the extra recorder target differs. The FPS range is applied only when one was
     * chosen.
     */
    private fun createPreviewRequest(useMediaRecorder: Boolean): CaptureRequest {
        return session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(previewSurface)
            addTarget(imageCapture.value.surface)
            if (useMediaRecorder) {
                addTarget(mediaRecorderSurface.value)
            }
            fpsRange?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        }.build()
    }

    /**
     * The MediaRecorder calls follow its required order: video source before output format,
     * encoder and output settings after the format. Callers must then prepare before start. The
     * bit rate is set only when the configured value is positive, leaving the recorder's default
     * otherwise. The persistent surface requires API 23.
     */
    private fun createMediaRecorder(surface: Surface, filePath: String) =
        MediaRecorder().apply {
            setOrientationHint(orientation.degrees)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(filePath)
            val encodingBitRate = CoreInternal.videoBitRate ?: 0
            if (encodingBitRate > 0) {
                setVideoEncodingBitRate(encodingBitRate)
            }
            setVideoSize(videoSize.width, videoSize.height)
            setVideoFrameRate(30)
            setInputSurface(surface)
        }

    /**
     * Swaps the analyzer's input size when its orientation differs from the video's. For example,
     * a 640x480 (landscape) input with a 1080x1920 (portrait) video becomes 480x640. Square sizes
     * count as landscape. Reads videoSize, so setUpCamera must have run first.
     */
    private fun computePreviewSize(): Size {
        var analysisSize: Size = FaceAnalyzer.getInputSize()
        val isAnalysisLandscape = analysisSize.width >= analysisSize.height
        val isVideoLandscape = videoSize.width >= videoSize.height
        if (isAnalysisLandscape != isVideoLandscape) {
            analysisSize = with(analysisSize) { Size(height, width) }
        }
        return analysisSize
    }

    /**
     * Returns the value only if the lazy was already created, so cleanup never triggers creation.
     */
    private fun <T> Lazy<T>.initializedValue(): T? = if (isInitialized()) value else null

    private fun getLocalizedString(stringRes: Int): String {
        return localeContext?.getString(stringRes) ?: getString(stringRes)
    }

    /**
     * Marks the activity destroyed at once, from any thread, so a queued openCamera does nothing.
     * The rest runs on the UI thread. Known failure codes get a localized message, and 3 and 5
     * also append the raw error. When an action is running, the message and a short reason are
     * sent to it. The result intent carries the message and any media, and then the activity
     * finishes.
     */
    internal fun postResult(
        resultCode: Int,
        mediaResult: List<MediaResult.VideoMedia>? = null,
        error: String? = null
    ) {
        destroyed = true
        runOnUiThread {
            val errorMessage: String? = when (resultCode) {
                3 -> getLocalizedString(OzStrings.ERROR_UNKNOWN) + " $error"
                4 -> getLocalizedString(OzStrings.ERROR_ATTEMPTS_EXHAUSTED)
                5 -> getLocalizedString(OzStrings.ERROR_CAMERA_ERROR) + " $error"
                8 -> getLocalizedString(OzStrings.ERROR_FRONT_CAMERA_NOT_FOUND)
                9 -> getLocalizedString(OzStrings.ERROR_REAR_CAMERA_NOT_FOUND)
                10 -> getLocalizedString(OzStrings.ERROR_WRONG_ROTATION_PARAMETER)
                11 -> getLocalizedString(OzStrings.ERROR_LICENSE_DISABLED)
                else -> null
            }

            // The short reason sent to the action is "Success" for -1, "Force closed from
            // application" for 7, the raw error for 3 and 5, "Attempts exhausted" for 4, and empty
            // otherwise.
            if (actionsDelegate.currentAction != null) {
                actionsDelegate.logMessageOnce(errorMessage ?: "")
                actionsDelegate.sendMessageToAction(
                    when (resultCode) {
                        -1 -> "Success"
                        7 -> "Force closed from application"
                        3, 5 -> error ?: ""
                        4 -> "Attempts exhausted"
                        else -> ""
                    }
                )
            }
            if (errorMessage != null) JournalLogger.logMessage("OzLivenessSDK", errorMessage)
            setResult(
                resultCode, Intent().apply {
                    if (errorMessage != null) {
                        putExtra("com.zenmebex.liveness.sdk.ERROR_MESSAGE", errorMessage)
                    }
                    mediaResult?.let {
                        putExtra(
                            "com.zenmebex.liveness.sdk.MEDIA_RESULT",
                            mediaResult.toTypedArray()
                        )
                    }
                }
            )
            JournalLogger.logMessage("OzLivenessSDK", "Liveness finished: result: ${mediaResult?.size}")
            finish()
        }
    }

    /**
     * Inflates and styles the screen. previewSize may be missing when setUpCamera ended early, so
     * the aspect ratio is set only if it exists. Width and height are passed swapped.
     */
    private fun initViews() {
        binding = CameraActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (::previewSize.isInitialized) {
            binding.textureView.setAspectRatio(previewSize.height, previewSize.width)
        }

        binding.scanHint.text = getLocalizedString(OzStrings.ACTION_FRAME_FACE)
        binding.backButton.setOnClickListener { onBackClick() }
        binding.backButton.setImageResource(LivenessSdk.config.customization.closeButton.iconRes)

        // Applies only the custom text style fields that are set, to both the hint and the scan
        // prompt.
        listOf(binding.hintText, binding.scanHint)
            .forEach { textView ->
                LivenessSdk.config.customization.textStyle.run {
                    color?.let { textView.setTextColor(it) }
                    typeface?.let { textView.setTypeface(it) }
                    size?.let { textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
                    spacing?.let { textView.letterSpacing = it.toFloat() }
                }
            }

        if (LicenseManager.isWatermarkEnabled()) {
            binding.watermark.visibility = View.VISIBLE
            binding.watermark.setImageBitmap(logoBitmap)
        }

        binding.versionText.setTextColor(LivenessSdk.config.customization.versionTextStyle.color)
        binding.versionText.text = "6.3.6"

        binding.logButton.setOnClickListener { onLogClick() }
        binding.versionText.setOnClickListener { onDebugClick() }

        // A flash sets full window brightness, and -1 afterwards hands brightness back to the
        // system setting.
        binding.ozOval.flashListener = (
            object : OzOvalView.FlashListener {
                override fun onFlashStart() {
                    val layoutParams = window.attributes
                    layoutParams.screenBrightness = 1f
                    window.attributes = layoutParams
                }

                override fun onFlashEnd() {
                    val layoutParams = window.attributes
                    layoutParams.screenBrightness = -1f
                    window.attributes = layoutParams
                }
            }
        )
    }

    private fun onBackClick() {
        onBackPressed()
    }

    private fun onLogClick() {
        startActivity(Intent(this, LogActivity::class.java))
    }

    private var allowDebugVisualization = false

    /**
     * Does nothing unless the launching intent allowed debug visualization. Each click toggles the
     * oval's debug mode and shows or hides the debug panel and log button with it.
     */
    private fun onDebugClick() {
        if (allowDebugVisualization) {
            binding.ozOval.debugVisualization = !binding.ozOval.debugVisualization
            binding.debugPanel.visibility =
                if (binding.ozOval.debugVisualization) View.VISIBLE else View.GONE
            binding.logButton.visibility =
                if (binding.ozOval.debugVisualization) View.VISIBLE else View.GONE
            showToastOnUiThread("Debug Visualization ${binding.ozOval.debugVisualization}")
            JournalLogger.logMessage("OzLivenessSDK", "Debug Visualization ${binding.ozOval.debugVisualization}")
        }
    }

    /**
     * Makes adjustBrightness run at most once per activity.
     */
    private var isFrameAdjusted = false

    /**
     * Skipped for the rear camera, since screen light only helps a front-facing user. Starts the
     * oval's capture, animates window brightness from its current value to 1 over 250 ms, and
     * journals the measured face brightness against the current action.
     */
    private fun adjustBrightness(faceBrightness: Float) {
        if (!isFrameAdjusted && !LivenessSdk.config.useMainCamera) {
            binding.ozOval.startCapture()

            ValueAnimator.ofFloat(window.attributes.screenBrightness, 1f).apply {
                addUpdateListener { animation ->
                    runOnUiThread {
                        val attributes = window.attributes
                        attributes.screenBrightness = animation.animatedValue as Float
                        window.attributes = attributes
                    }
                }
                duration = 250
                interpolator = DecelerateInterpolator()
            }.start()

            JournalLogger.enqueue(
                JournalEntry.Builder(JournalEntry.EventType.BRIGHTNESS_CHANGED)
                    .withScenarioSessionId(scenarioSessionId)
                    .withActionSessionId(actionsDelegate.currentAction?.actionSessionId)
                    .withContext(JournalEntry.Context(highlighted = true, brightness = faceBrightness))
                    .build()
            )

            isFrameAdjusted = true
        }
    }
}
