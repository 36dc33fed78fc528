/*
 * Request body wrapping a list of analyses; Gson serializes each element by its runtime type.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

@Keep
data class AnalysesRequest(
    val analyses: List<Any>
)
