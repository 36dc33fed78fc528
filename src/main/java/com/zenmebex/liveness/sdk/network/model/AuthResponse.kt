package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import t6.c_2

/**
 * sessionId is a non-null Int, while token and expiry fields may be absent.
 */
@Keep
data class AuthResponse(
    @c_2("session_id") val sessionId: Int,
    @c_2("user_id") val userId: String?,
    @c_2("access_token") val accessToken: String?,
    @c_2("expire_token") val expireToken: String?,
    @c_2("expire_date") val expireDate: Double?,
    @c_2("user") val user: User?
) {
    /**
     * Inside User only userId is non-null, though the outer userId is nullable.
     */
    @Keep
    data class User(
        @c_2("user_id") val userId: String,
        @c_2("user_type") val userType: String?,
        @c_2("first_name") val firstName: String?,
        @c_2("last_name") val lastName: String?,
        @c_2("middle_name") val middleName: String?,
        @c_2("email") val email: String?,
        @c_2("company_id") val companyId: String?,
        @c_2("is_admin") val isAdmin: Boolean?,
        @c_2("is_service") val isService: Boolean?
    )
}
