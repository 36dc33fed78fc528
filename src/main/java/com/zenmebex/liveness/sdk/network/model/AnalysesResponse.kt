package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import t6.c_2

/**
 * Only timeCreated is non-null, and resultsData is the only mutable property.
 */
@Keep
data class AnalysesResponse(
    @c_2("time_created") val timeCreated: Double,
    @c_2("time_updated") val timeUpdated: Double?,
    @c_2("analyse_id") val analyseId: String?,
    @c_2("folder_id") val folderId: String?,
    val type: String?,
    val state: String?,
    @c_2("results_data") var resultsData: ResultsData?,
    @c_2("source_media") val sourceMedia: List<Any>?,
    @c_2("results_media") val resultsMedia: List<Any>?,
    @c_2("resolution_status") val resolutionStatus: String?,
    val resolution: String?,
    @c_2("error_code") val errorCode: Int?,
    @c_2("error_message") val errorMessage: String?,
    @c_2("error_details") val errorDetails: String?
) {
    /**
     * Declares no members, so it holds no result values.
     */
    class ResultsData
}
