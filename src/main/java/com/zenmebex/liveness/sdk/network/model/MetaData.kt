/*
 * Single-field Gson model holding the optional property value of a media item's metadata.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

@Keep
data class MetaData(
	val property: String?
)
