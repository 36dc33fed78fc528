/*
 * Collects the string resource ids that the liveness camera screen shows, for callers to resolve
 * into text.
 */
package res

import ru.lorravel.app.R

/**
 * The camera screen's titles and error messages: each is the id of its string.
 */
object OzStrings {
    /**
     * Each value is an int resource id, not text; it must go through Resources or a Context to
     * become the shown string.
     */
    val ACTION_FRAME_FACE = R.string.liveness_action_frame_face
    val DIALOG_TIMEOUT = R.string.liveness_dialog_timeout
    val ERROR_ATTEMPTS_EXHAUSTED = R.string.liveness_error_attempts_exhausted
    val ERROR_CAMERA_ERROR = R.string.liveness_error_camera_error
    val ERROR_FRONT_CAMERA_NOT_FOUND = R.string.liveness_error_front_camera_not_found
    val ERROR_LICENSE_DISABLED = R.string.liveness_error_license_disabled
    val ERROR_REAR_CAMERA_NOT_FOUND = R.string.liveness_error_rear_camera_not_found
    val ERROR_UNKNOWN = R.string.liveness_error_unknown
    val ERROR_WRONG_ROTATION_PARAMETER = R.string.liveness_error_wrong_rotation_parameter
    val TIMEOUT_DESCRIPTION = R.string.liveness_timeout_description
}
