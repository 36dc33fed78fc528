/*
 * Gson model of a license payload that holds an expiry, feature flags, allowed app ids and a
 * GetABTestingConfigurationResponse read from the configs key. All its fields are nullable.
 */
package com.zenmebex.liveness.sdk.security.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LicensePayload(
    @SerializedName("expires") val expires: Float?,
    @SerializedName("features") val features: Features?,
    @SerializedName("app_ids") val appIds: List<String>?,
    @SerializedName("configs") val configs: GetABTestingConfigurationResponse?
) {

    /**
     * Holds nullable feature switches. onDeviceLiveness is read from the hyphenated key
     * on-device-liveness.
     */
    @Keep
    class Features(
        @SerializedName("watermark") val watermark: Boolean?,
        @SerializedName("liveness") val liveness: Boolean?,
        @SerializedName("on-device-liveness") val onDeviceLiveness: Boolean?,
    )

}
