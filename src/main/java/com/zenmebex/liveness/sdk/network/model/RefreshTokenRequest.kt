/*
 * Gson request body that sends a token under the expire_token key.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The token is mutable and starts empty until set.
 */
@Keep
data class RefreshTokenRequest(
		@SerializedName("expire_token")
		var expireToken: String = "")
