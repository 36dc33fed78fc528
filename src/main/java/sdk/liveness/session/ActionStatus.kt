/*
 * Builds a progress label for one capture attempt, choosing a video or image label from the media
 * type.
 */
package sdk.liveness.session

import app.liveness.capture.CaptureMedia
import app.liveness.steps.OvalStepIds
import com.zenmebex.liveness.sdk.core.internal.CoreInternal

sealed class ActionStatus {
    data class Attempt(
        private val media: CaptureMedia,
        private val index: Int,
        private val from: Int,
        private val percentage: Int? = null
    ) : ActionStatus() {
        override fun toString(): String {
            val actionName = CoreInternal.context.getString(if (media.isVideo()) OvalStepIds.videoLabel else OvalStepIds.imageLabel)
            // Shows a 1-based attempt number and treats a missing percentage as 0, so index 0,
            // from 3 and no percentage give "<label> 1/3 (0%)".
            return "$actionName ${index + 1}/$from (${percentage ?: 0}%)"
        }
    }
}
