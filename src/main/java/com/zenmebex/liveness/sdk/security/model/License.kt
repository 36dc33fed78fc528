package com.zenmebex.liveness.sdk.security.model

import androidx.annotation.Keep
import t6.c_2

/**
 * All three fields are non-nullable Strings, unlike the payload's fields.
 */
@Keep
data class License(
    @c_2("payload_b64") val payloadB64: String,
    @c_2("signature") val signature: String,
    @c_2("enc_public_key") val encodedPublicKey: String
)
