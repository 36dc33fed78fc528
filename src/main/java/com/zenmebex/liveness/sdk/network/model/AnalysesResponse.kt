/*
 * Gson model of one analysis record from the server. The SerializedName annotations map its
 * snake_case JSON keys onto Kotlin properties. Every field except timeCreated is nullable.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AnalysesResponse(
    @SerializedName("time_created") val timeCreated: Double,
    @SerializedName("time_updated") val timeUpdated: Double?,
    @SerializedName("analyse_id") val analyseId: String?,
    @SerializedName("folder_id") val folderId: String?,
    val type: String?,
    val state: String?,
    @SerializedName("results_data") var resultsData: ResultsData?,
    @SerializedName("source_media") val sourceMedia: List<Any>?,
    @SerializedName("results_media") val resultsMedia: List<Any>?,
    @SerializedName("resolution_status") val resolutionStatus: String?,
    val resolution: String?,
    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("error_message") val errorMessage: String?,
    @SerializedName("error_details") val errorDetails: String?
) {
    class ResultsData
}
