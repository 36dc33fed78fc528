/*
 * Login request body. Without SerializedName, its JSON uses the property names, so email and
 * password nest under a credentials key.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

@Keep
data class AuthRequest(
    val credentials: Credentials?
) {
    @Keep
    data class Credentials(
        val email: String?,
        val password: String?
    )
}
