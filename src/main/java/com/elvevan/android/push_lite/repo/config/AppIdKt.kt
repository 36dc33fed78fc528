/*
 * Builds an AppId from a JSON string. It returns null when the JSON is invalid, when either field
 * is missing or when either field is empty.
 */
@file:JvmName("AppIdKt")

package com.elvevan.android.push_lite.repo.config

import com.elvevan.android.push_lite.logger.Logger
import org.json.JSONException
import org.json.JSONObject

fun parseAppIdString(appId: String): AppId? {
    try {
        val parsedObject = JSONObject(appId)
        if (parsedObject.has("providerUid") && parsedObject.has("tenantUuid")) {
            val providerUid: String = parsedObject.getString("providerUid")
            val tenantUuid: String = parsedObject.getString("tenantUuid")
            if (providerUid.isNotEmpty() && tenantUuid.isNotEmpty()) {
                return AppId(providerUid, tenantUuid)
            }
        }
    } catch (e: JSONException) {
        Logger.e(e, "Error parsing App Id")
    }
    // Every failure path reaches this line, so a caught JSONException is logged twice.
    Logger.e("Failed to parse malformed App Id: $appId")
    return null
}
