package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import t6.c_2

/**
 * Kept from shrinking and renaming; folderId is non-null, unlike most fields here.
 */
@Keep
data class AddFolderResponse(
    @c_2("folder_id") val folderId: String
)
