/*
 * Request body model whose type, folder metadata and per-media tags are serialized by Gson under
 * the API's prefixed keys, carrying device details and the camera choice.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import sdk.liveness.session.LivenessSdk

/**
 * The colon-prefixed JSON names are written exactly as given; the Kotlin names drop the prefixes.
 */
@Keep
data class Payload(
  @SerializedName("type") val type: String? = null,
  @SerializedName("folder:meta_data") val metaData: MetaData? = null,
  @SerializedName("media:tags") val mediaTags: Map<String, List<String>>? = null,
) {

  /**
   * Inside Payload this nested MetaData shadows the top-level MetaData model. The frontCamera
   * default reads LivenessSdk.config each time an instance is built without that argument, so
   * useMainCamera = true gives "false".
   */
  @Keep
  data class MetaData(
    @SerializedName("phone_info") val phoneInfo: PhoneInfo? = null,
    @SerializedName("debug_type") val debugType: String? = null,
    // Reported as "true" unless the configuration selects the back camera
    @SerializedName("front_camera") val frontCamera: String = LivenessSdk.config.useMainCamera.not().toString()
  ) {

    /**
     * Device and version fields, all optional strings that default to null.
     */
    @Keep
    data class PhoneInfo(
      @SerializedName("manufacturer") val manufacturer: String? = null,
      @SerializedName("device") val device: String? = null,
      @SerializedName("model") val model: String? = null,
      @SerializedName("build_number") val buildNumber: String? = null,
      @SerializedName("version_liveness_sdk") val versionLivenessSDK: String? = null,
      @SerializedName("version_sdk") val versionAndroidSDK: String? = null,
    )
  }
}
