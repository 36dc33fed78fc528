/*
 * Gson request body that sends journal entries under the key "entries".
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.logging.JournalEntry

@Keep
data class EventSessionsRequest(
    @SerializedName("entries") val entries: List<JournalEntry>
)
