/*
 * Defines the JSON record for one journal event of a liveness session, serialized by Gson under
 * the key names held in the companion object. A caller creates a Builder for an EventType,
 * optionally attaches scenario and action session ids and a Context, and calls build(), which adds
 * a random id, the current SDK session id and the current time. Context and its nested classes
 * hold the optional event details, every one nullable, so each event fills in only what applies to
 * it. toString maps the stored log name back to its EventType to print a readable description.
 */
package com.zenmebex.liveness.sdk.logging

import android.graphics.RectF
import android.util.SizeF
import androidx.annotation.Keep
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.network.model.Payload
import com.google.gson.JsonObject
import sdk.liveness.session.LivenessSdk
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * The annotations target the backing fields because Gson reads and writes fields by reflection, so
 * each JSON key comes from a companion constant rather than the property name; for example
 * timestamp is written as "timemark". event holds EventType.logName as a plain string, not the
 * enum.
 */
@Keep
data class JournalEntry(
    @field:SerializedName(KEY_ID)
    val id: String,
    @field:SerializedName(KEY_SESSION_ID)
    val sessionId: String,
    @field:SerializedName(KEY_SCENARIO_SESSION_ID)
    val scenarioSessionId: String?,
    @field:SerializedName(KEY_ACTION_SESSION_ID)
    val actionSessionId: String?,
    @field:SerializedName(KEY_TIMESTAMP)
    val timestamp: Long,
    @field:SerializedName(KEY_EVENT)
    val event: String,
    @field:SerializedName(KEY_CONTEXT)
    val context: Context?
) {

    /**
     * Output is the event description, a newline, then "context:" followed by the data class
     * toString of Context; for "action_start" with a message this gives "Action
     * started\ncontext:Context(actions=null, ..., message=..., ...)". It depends on findByLogName,
     * so an entry whose event string matches no EventType cannot be printed.
     */
    override fun toString(): String {
        val log = StringBuilder()
        log.append(EventType.findByLogName(event).description).append("\n")
        // Without a context the result is only the description line.
        if (context != null) {
            log.append("context:")
            log.append(context)
        }
        return log.toString()
    }

    /**
     * Every property defaults to null, so callers pass just the relevant ones by name, such as
     * Context(message = text). multipartFormData and response are typed Any?, so their JSON shape
     * depends on the object actually passed in.
     */
    data class Context(
        @field:SerializedName(KEY_ACTIONS)
        val actions: List<String>? = null,
        @field:SerializedName(KEY_CURRENT_ACTION)
        val currentAction: String? = null,
        @field:SerializedName(KEY_ATTEMPT_COUNTS)
        val attempts: Attempts? = null,
        @field:SerializedName(KEY_MESSAGE)
        val message: String? = null,
        @field:SerializedName(KEY_FOLDER_ID)
        val folderId: String? = null,
        @field:SerializedName(KEY_HIGHLIGHTED)
        val highlighted: Boolean? = null,
        @field:SerializedName(KEY_PAYLOAD)
        val payload: Payload? = null,
        @field:SerializedName(KEY_ANALYSES)
        val analyses: AnalysesRequest? = null,
        @field:SerializedName(KEY_ML_CORE_TYPE)
        val mlCoreType: String? = null,
        @field:SerializedName(KEY_CUSTOM_MODELS)
        val customModels: List<String>? = null,
        @field:SerializedName(KEY_CAMERA_INFO)
        val cameraInfo: CameraInfo? = null,
        @field:SerializedName(KEY_CAMERA_RESOLUTIONS)
        val cameraResolutions: List<String>? = null,
        @field:SerializedName(KEY_FACE_COUNT)
        val faceCount: Int? = null,
        @field:SerializedName(KEY_URL)
        val url: String? = null,
        @field:SerializedName(KEY_METHOD)
        val method: String? = null,
        @field:SerializedName(KEY_PARAMETERS)
        val parameters: JsonObject? = null,
        @field:SerializedName(KEY_MULTIPART_FORM_DATA)
        val multipartFormData: Any? = null,
        @field:SerializedName(KEY_REQUEST_ID)
        val requestId: String? = null,
        @field:SerializedName(KEY_RESPONSE)
        val response: Any? = null,
        @field:SerializedName(KEY_ERROR_CONTEXT)
        val errorContext: ErrorContext? = null,
        @field:SerializedName(KEY_BRIGHTNESS)
        val brightness: Float? = null,
        @field:SerializedName(KEY_PODIUM_OUTPUT)
        val podiumOutput: ModelOutput? = null,
        @field:SerializedName(KEY_VIDEO_MD5)
        val videoMD5: String? = null,
        @field:SerializedName(KEY_IMAGE_B64)
        val imageB64: String? = null
    ) {

        // Holds two pairs of counts, remainingSingle with single and remainingCommon with common,
        // each nullable so a pair can be logged without the other.
        data class Attempts(
            @field:SerializedName(KEY_REMAINING_SINGLE)
            val remainingSingle: Int? = null,
            @field:SerializedName(KEY_SINGLE)
            val single: Int? = null,
            @field:SerializedName(KEY_REMAINING_COMMON)
            val remainingCommon: Int? = null,
            @field:SerializedName(KEY_COMMON)
            val common: Int? = null,
        )

        // Values are copied in as given, with no range checks. boundingBox and
        // additionCenterPointDeviation are Android framework types, so their JSON shape comes from
        // Gson reflecting over their fields.
        data class ModelOutput(
            @field:SerializedName(KEY_BOUNDING_BOX)
            val boundingBox: RectF? = null,
            @field:SerializedName(KEY_UP_DOWN)
            val upDown: Float? = null,
            @field:SerializedName(KEY_SMILE)
            val smile: Float? = null,
            @field:SerializedName(KEY_EYE_BLINK)
            val eyeBlink: Float? = null,
            @field:SerializedName(KEY_LEFT_RIGHT)
            val leftRight: Float? = null,
            @field:SerializedName(KEY_SCORE_MASK)
            val scoreMask: Float? = null,
            @field:SerializedName(KEY_SCORE_GLASSES)
            val scoreGlasses: Float? = null,
            @field:SerializedName(KEY_FACE_BRIGHTNESS)
            val faceBrightness: Float? = null,
            @field:SerializedName(KEY_FRAME_SCORE)
            val frameScore: Float? = null,
            @field:SerializedName(KEY_SHARPNESS)
            val sharpness: Float? = null,
            @field:SerializedName(KEY_ADDITION_CENTER_POINT_DEVIATION)
            val additionCenterPointDeviation: SizeF? = null,
            @field:SerializedName(KEY_ADDITION_CENTER_TOLERANCE)
            val additionCenterTolerance: Float? = null,
            @field:SerializedName(KEY_ADDITION_RELATIVE_FACE_SIZE)
            val additionRelativeFaceSize: Float? = null,
            @field:SerializedName(KEY_ADDITION_RELATIVE_FACE_SIZE_TOLERANCE)
            val additionRelativeFaceSizeTolerance: Float? = null,
            @field:SerializedName(KEY_WEIGHTED_GLASSES_SCORE)
            val weightedGlassesScore: Float? = null,
            @field:SerializedName(KEY_WEIGHTED_MASK_SCORE)
            val weightedMaskScore: Float? = null,
            @field:SerializedName(KEY_WEIGHTED_SMILE_SCORE)
            val weightedSmileScore: Float? = null,
            @field:SerializedName(KEY_WEIGHTED_HEAD_EULER_ANGLE_Y_SCORE)
            val weightedHeadEulerAngleYScore: Float? = null,
        )

        // Sizes use the local Point and PointF wrappers below, so each one serializes as an object
        // with "x" and "y" keys. Lists such as focalLengths and viewAngles keep the order they
        // were given in.
        data class CameraInfo(
            @field:SerializedName(KEY_DISPLAY_SIZE)
            val displaySize: Point? = null,
            @field:SerializedName(KEY_VIDEO_SIZE)
            val videoSize: Point? = null,
            @field:SerializedName(KEY_PREVIEW_SIZE)
            val previewSize: Point? = null,
            @field:SerializedName(KEY_SENSOR_SIZE)
            val sensorSize: PointF? = null,
            @field:SerializedName(KEY_FOCAL_LENGTHS)
            val focalLengths: List<Float>? = null,
            @field:SerializedName(KEY_VIEW_ANGLES)
            val viewAngles: List<PointF>? = null,
            @field:SerializedName(KEY_ENCODERS)
            val encoders: List<String>? = null
        ) {
            // Fields are only read through serialization
            class Point(
                @field:SerializedName(KEY_X)
                private val xValue: Int,
                @field:SerializedName(KEY_Y)
                private val yValue: Int,
            )

            // Same shape as Point but with float coordinates; sensorSize and each viewAngles entry
            // use it.
            class PointF(
                @field:SerializedName(KEY_X)
                private val xValue: Float,
                @field:SerializedName(KEY_Y)
                private val yValue: Float,
            )
        }

        // Its requestId uses the same "request_id" key as Context.requestId, but the two never
        // collide because this one is nested under "error_context".
        data class ErrorContext(
            @field:SerializedName(KEY_REQUEST_ID)
            val requestId: String? = null,
            @field:SerializedName(KEY_ERROR_CODE)
            val errorCode: Int? = null,
        )
    }

    /**
     * logName is the value stored in JournalEntry.event and sent in JSON; description is used only
     * by toString. Each logName in the list is distinct, so the reverse lookup has a single
     * answer.
     */
    enum class EventType(val logName: String, val description: String) {
        SESSION_INIT(
            "liveness_session_initialization",
            "SDK initialized"
        ),
        CHECK_START(
            "liveness_check_start",
            "Liveness check started"
        ),
        ACTION_START("action_start", "Action started"),
        ACTION_FAILED("action_failed", "Action failed"),
        ACTION_ALIGN_FAILED("action_align_failed", "Action align failed"),
        ACTION_RESTART("action_restart", "Action restarted"),
        ACTION_FINISH("action_finish", "Action finished"),
        CHECK_FINISH(
            "liveness_check_finish",
            "Liveness check finished"
        ),
        ACTION_FACE_POSITION_RECOMMENDATION(
            "action_face_position_recommendation",
            "Face position recommendation"
        ),
        ACTION_FACE_FIXED(
            "action_face_position_fixed",
            "Face position fixed"
        ),
        ACTION_RECORD_START(
            "action_record_start",
            "Action record started"
        ),
        ACTION_RECORD_FINISH(
            "action_record_finish",
            "Action record finished"
        ),
        ACTION_RECORD_SAVED(
            "action_record_saved",
            "Action record saved"
        ),
        ACTION_PREPARING_TIMEOUT(
            "action_preparing_timeout",
            "Action preparing timeout"
        ),
        REQUEST("request", "Request"),
        RESPONSE("response", "Response"),
        ERROR("error", "Error"),
        BRIGHTNESS_CHANGED("brightness_changed", "Brightness changed"),
        CAMERA_RESOLUTIONS(
            "camera_resolutions",
            "Camera resolutions"
        ),
        LOG("log", "Log");

        companion object {
            /**
             * Scans the entries in declaration order and returns the first whose logName equals
             * the argument exactly, case included; when none matches, first throws
             * NoSuchElementException.
             */
            fun findByLogName(value: String) = values().first { it.logName == value }
        }
    }

    /**
     * The event is fixed at construction and the other fields start as null. Each setter returns
     * the same Builder through apply so calls can be chained, a repeated call keeps the last
     * value, and passing null clears a value set earlier.
     */
    class Builder(private val event: EventType) {
        private var scenarioSessionId: String? = null
        private var actionSessionId: String? = null
        private var context: Context? = null

        fun withScenarioSessionId(scenarioSessionId: String?) = apply {
            this.scenarioSessionId = scenarioSessionId
        }

        fun withActionSessionId(actionSessionId: String?) = apply {
            this.actionSessionId = actionSessionId
        }

        fun withContext(context: Context?) = apply {
            this.context = context
        }

        /**
         * id, sessionId and timestamp are taken when build() runs, not when the Builder was
         * created, so two build() calls on one Builder give two entries with different ids and
         * possibly different times. sessionId is whatever LivenessSdk.sessionId holds at that
         * moment. Example: Builder(EventType.ACTION_START).withActionSessionId(a).build() yields
         * event "action_start" with a null context.
         */
        fun build() = JournalEntry(
            id = UUID.randomUUID().toString(),
            sessionId = LivenessSdk.sessionId,
            scenarioSessionId = scenarioSessionId,
            actionSessionId = actionSessionId,
            timestamp = System.currentTimeMillis(),
            event = event.logName,
            context = context
        )
    }

    /**
     * These strings are the JSON wire names; changing one renames the key in every serialized
     * entry, and entries written earlier under the old name would no longer map onto that property
     * when read back. KEY_REQUEST_ID, KEY_X and KEY_Y are each shared by more than one class.
     */
    companion object {
        private const val KEY_ID = "record_id"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SCENARIO_SESSION_ID = "scenario_session_id"
        private const val KEY_ACTION_SESSION_ID = "action_session_id"
        /**
         * The property is called timestamp but is written as "timemark", holding epoch
         * milliseconds from System.currentTimeMillis().
         */
        private const val KEY_TIMESTAMP = "timemark"
        private const val KEY_EVENT = "event"
        private const val KEY_CONTEXT = "context"
        private const val KEY_ACTIONS = "actions"
        private const val KEY_CURRENT_ACTION = "current_action"
        private const val KEY_ATTEMPT_COUNTS = "attempt_count"
        private const val KEY_MESSAGE = "message"
        private const val KEY_FOLDER_ID = "folder_id"
        private const val KEY_HIGHLIGHTED = "highlighted"
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_ANALYSES = "analyses"
        private const val KEY_ML_CORE_TYPE = "ml_core_type"
        private const val KEY_CUSTOM_MODELS = "custom_models"
        private const val KEY_CAMERA_INFO = "camera_info"
        private const val KEY_CAMERA_RESOLUTIONS = "camera_resolutions"
        private const val KEY_FACE_COUNT = "face_count"
        private const val KEY_URL = "url"
        private const val KEY_METHOD = "method"
        private const val KEY_PARAMETERS = "parameters"
        private const val KEY_MULTIPART_FORM_DATA = "multipart_form_data"
        private const val KEY_REQUEST_ID = "request_id"
        private const val KEY_RESPONSE = "response"
        private const val KEY_ERROR_CONTEXT = "error_context"
        private const val KEY_BRIGHTNESS = "brightness"
        private const val KEY_PODIUM_OUTPUT = "podium_output"
        private const val KEY_VIDEO_MD5 = "video_md5"
        private const val KEY_IMAGE_B64 = "image_b64"
        private const val KEY_REMAINING_SINGLE = "remaining_single"
        private const val KEY_SINGLE = "single"
        private const val KEY_REMAINING_COMMON = "remaining_common"
        private const val KEY_COMMON = "common"
        private const val KEY_BOUNDING_BOX = "bounding_box"
        private const val KEY_UP_DOWN = "up_down"
        private const val KEY_SMILE = "smile"
        private const val KEY_EYE_BLINK = "eye_blink"
        private const val KEY_LEFT_RIGHT = "left_right"
        private const val KEY_SCORE_MASK = "score_mask"
        private const val KEY_SCORE_GLASSES = "score_glasses"
        private const val KEY_FACE_BRIGHTNESS = "face_brightness"
        private const val KEY_FRAME_SCORE = "frame_score"
        private const val KEY_SHARPNESS = "sharpness"
        private const val KEY_ADDITION_CENTER_POINT_DEVIATION =
            "addition_center_point_deviation"
        private const val KEY_ADDITION_CENTER_TOLERANCE = "addition_center_tolerance"
        private const val KEY_ADDITION_RELATIVE_FACE_SIZE = "addition_relative_face_size"
        private const val KEY_ADDITION_RELATIVE_FACE_SIZE_TOLERANCE =
            "addition_relative_face_size_tolerance"
        private const val KEY_WEIGHTED_GLASSES_SCORE = "weighted_glasses_score"
        private const val KEY_WEIGHTED_MASK_SCORE = "weighted_mask_score"
        private const val KEY_WEIGHTED_SMILE_SCORE = "weighted_smile_score"
        /**
         * weightedHeadEulerAngleYScore is serialized under this "weighted_left_right_score" key,
         * so the JSON name differs from the property name.
         */
        private const val KEY_WEIGHTED_HEAD_EULER_ANGLE_Y_SCORE =
            "weighted_left_right_score"
        private const val KEY_ENCODERS = "encoders"
        private const val KEY_DISPLAY_SIZE = "display_size"
        private const val KEY_VIDEO_SIZE = "video_size"
        private const val KEY_PREVIEW_SIZE = "preview_size"
        private const val KEY_SENSOR_SIZE = "sensor_size"
        private const val KEY_FOCAL_LENGTHS = "focal_lengths"
        private const val KEY_VIEW_ANGLES = "view_angles"
        private const val KEY_ERROR_CODE = "error_code"
        private const val KEY_X = "x"
        private const val KEY_Y = "y"
    }
}
