/*
 * Gson model of a license that holds a Base64 payload string, a signature and an encoded public
 * key.
 */
package com.zenmebex.liveness.sdk.security.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class License(
    @SerializedName("payload_b64") val payloadB64: String,
    @SerializedName("signature") val signature: String,
    @SerializedName("enc_public_key") val encodedPublicKey: String
)
