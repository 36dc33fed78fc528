package com.zenmebex.liveness.sdk.security.model

import androidx.annotation.Keep
import t6.c_2

/**
 * configs reuses GetABTestingConfigurationResponse, so it carries the same null handling.
 */
@Keep
data class LicensePayload(
    @c_2("expires") val expires: Float?,
    @c_2("features") val features: Features?,
    @c_2("app_ids") val appIds: List<String>?,
    @c_2("configs") val configs: GetABTestingConfigurationResponse?
) {

    /**
     * This is a plain class rather than a data class, so it gets no generated equals, copy or
     * componentN.
     */
    @Keep
    class Features(
        @c_2("watermark") val watermark: Boolean?,
        @c_2("liveness") val liveness: Boolean?,
        @c_2("on-device-liveness") val onDeviceLiveness: Boolean?,
    )

}
