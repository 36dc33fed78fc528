/*
 * Gson model of the login reply. It holds session and token data plus an optional nested user
 * profile. The SerializedName annotations map its snake_case JSON keys onto Kotlin properties.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AuthResponse(
    @SerializedName("session_id") val sessionId: Int,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("expire_token") val expireToken: String?,
    @SerializedName("expire_date") val expireDate: Double?,
    @SerializedName("user") val user: User?
) {
    /**
     * Profile of the authenticated user. Only userId is declared non-null; the names, type,
     * company and flags are all optional.
     */
    @Keep
    data class User(
        @SerializedName("user_id") val userId: String,
        @SerializedName("user_type") val userType: String?,
        @SerializedName("first_name") val firstName: String?,
        @SerializedName("last_name") val lastName: String?,
        @SerializedName("middle_name") val middleName: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("company_id") val companyId: String?,
        @SerializedName("is_admin") val isAdmin: Boolean?,
        @SerializedName("is_service") val isService: Boolean?
    )
}
