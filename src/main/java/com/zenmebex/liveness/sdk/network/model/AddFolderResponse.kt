/*
 * Gson model for the JSON reply that carries a new folder's identifier.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AddFolderResponse(
    @SerializedName("folder_id") val folderId: String
)
