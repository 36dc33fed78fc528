package com.zenmebex.liveness.sdk.security.model

import androidx.annotation.Keep
import t6.c_2

@Keep
data class GetABTestingConfigurationResponse(
    @c_2("relative_oval_sizes_16_9") val relativeOvalSizes169: RelativeOvalSizes?,
    @c_2("relative_oval_sizes_4_3") val relativeOvalSizes43: RelativeOvalSizes?,
    @c_2("attempts_count") val attemptsCount: AttemptsCount?,
    @c_2("short_action_duration") val shortActionDuration: Int?,
    @c_2("log_level") val logLevel: String?,
    @c_2("record_settings") val recordSettings: RecordSettings?,
    @c_2("save_failed_align_video") val saveFailedAlignVideo: Boolean?,
    @c_2("save_failed_action_video") val saveFailedActionVideo: Boolean?,
    @c_2("disable_mediarecorder") val disallowMultipleOutputs: Boolean?,
    @c_2("send_best_shot") val sendBestShot: Boolean?,
  @c_2("selfie_mask_threshold") val selfieMaskThreshold: Float?,
  @c_2("selfie_glasses_threshold") val selfieGlassesThreshold: Float?,
) {

    @Keep
    data class RelativeOvalSizes(
        @c_2("big") val big: Float?,
        @c_2("default") val default: Float?,
        @c_2("small") val small: Float?,
        @c_2("blank") val blank: Float?
    )

    @Keep
    data class AttemptsCount(
        @c_2("common") val common: Int?,
        @c_2("single") val single: Int?
    )

    @Keep
    data class RecordSettings(
        @c_2("bitrate") val bitrate: Int?,
        @c_2("resolution") val resolution: Resolution?
    ) {
        /**
         * Unlike the other settings, width and height are non-nullable Ints. Only the whole
         * resolution can be null.
         */
        @Keep
        data class Resolution(
            @c_2("width") val width: Int,
            @c_2("height") val height: Int,
        )
    }

}
