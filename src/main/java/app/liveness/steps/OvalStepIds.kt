/*
 * Groups the string resource ids for the oval capture screen's hints, warnings and labels. The
 * screen looks up each text by its id, and the resources of the context it resolves against supply
 * the wording in that context's locale.
 */
package app.liveness.steps

import ru.lorravel.app.R

/**
 * The hints and labels of the oval screen: each is the id of its string.
 */
object OvalStepIds {
    val ACTION_HINT = R.string.liveness_step_action_hint
    val BLURRED = R.string.liveness_step_blurred
    val COMPLETED = R.string.liveness_step_completed
    val DARK = R.string.liveness_step_dark
    val ENHANCED_COMPLETED = R.string.liveness_step_enhanced_completed
    val EYES_CLOSED = R.string.liveness_step_eyes_closed
    val FACE_NOT_IN_OVAL = R.string.liveness_step_face_not_in_oval
    val HEAD_TURNED = R.string.liveness_step_head_turned
    val MOVING = R.string.liveness_step_moving
    val MULTIPLE_FACES = R.string.liveness_step_multiple_faces
    val NOT_FRONTAL = R.string.liveness_step_not_frontal
    val SELFIE_DOWN = R.string.liveness_step_selfie_down
    val SELFIE_HIGH = R.string.liveness_step_selfie_high
    val SELFIE_LEFT = R.string.liveness_step_selfie_left
    /**
     * Despite its name, this holds a string resource id like every other entry here, not a code
     * value.
     */
    val SELFIE_RESULT_CODE = R.string.liveness_step_selfie_result_code
    val SELFIE_RIGHT = R.string.liveness_step_selfie_right
    val STILL = R.string.liveness_step_still
    val TOO_CLOSE = R.string.liveness_step_too_close
    val TOO_FAR = R.string.liveness_step_too_far
    val ZOOM_IN_OVAL_STATE = R.string.liveness_step_zoom_in_oval_state
    val ZOOM_OUT_OVAL_STATE = R.string.liveness_step_zoom_out_oval_state
    /**
     * The camelCase entries from here on are string ids of the same Int type as the capitalised
     * ones above; the case marks no difference in kind.
     */
    val closeEyes = R.string.liveness_step_close_eyes
    val holdStill = R.string.liveness_step_hold_still
    val imageLabel = R.string.liveness_step_image_label
    val openEyesHint = R.string.liveness_step_open_eyes_hint
    val scanFace = R.string.liveness_step_scan_face
    val smile = R.string.liveness_step_smile
    val stopSmilingHint = R.string.liveness_step_stop_smiling_hint
    val videoLabel = R.string.liveness_step_video_label
}
