/*
 * Gson model of an A/B testing configuration response. It carries oval sizes for 16:9 and 4:3
 * frames, attempt counts, a short action duration, a log level, recording settings and several
 * boolean flags. Each top-level field is nullable, so a key missing from the JSON reads as null.
 * The nested classes map the nested JSON objects.
 */
package com.zenmebex.liveness.sdk.security.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GetABTestingConfigurationResponse(
    @SerializedName("relative_oval_sizes_16_9") val relativeOvalSizes169: RelativeOvalSizes?,
    @SerializedName("relative_oval_sizes_4_3") val relativeOvalSizes43: RelativeOvalSizes?,
    @SerializedName("attempts_count") val attemptsCount: AttemptsCount?,
    @SerializedName("short_action_duration") val shortActionDuration: Int?,
    @SerializedName("log_level") val logLevel: String?,
    @SerializedName("record_settings") val recordSettings: RecordSettings?,
    @SerializedName("save_failed_align_video") val saveFailedAlignVideo: Boolean?,
    @SerializedName("save_failed_action_video") val saveFailedActionVideo: Boolean?,
    @SerializedName("disable_mediarecorder") val disallowMultipleOutputs: Boolean?,
    @SerializedName("send_best_shot") val sendBestShot: Boolean?,
  @SerializedName("selfie_mask_threshold") val selfieMaskThreshold: Float?,
  @SerializedName("selfie_glasses_threshold") val selfieGlassesThreshold: Float?,
) {

    /**
     * Holds one relative oval size for each named variant, and each may be null.
     */
    @Keep
    data class RelativeOvalSizes(
        @SerializedName("big") val big: Float?,
        @SerializedName("default") val default: Float?,
        @SerializedName("small") val small: Float?,
        @SerializedName("blank") val blank: Float?
    )

    @Keep
    data class AttemptsCount(
        @SerializedName("common") val common: Int?,
        @SerializedName("single") val single: Int?
    )

    /**
     * Holds recording parameters; resolution nests a width and height object.
     */
    @Keep
    data class RecordSettings(
        @SerializedName("bitrate") val bitrate: Int?,
        @SerializedName("resolution") val resolution: Resolution?
    ) {
        /**
         * Width and height are non-null Int, unlike the other fields in this model.
         */
        @Keep
        data class Resolution(
            @SerializedName("width") val width: Int,
            @SerializedName("height") val height: Int,
        )
    }

}
