package com.elvevan.android.push_lite.repo.push.remote.model

import org.json.JSONObject

/**
 * The address the push server gave this device at registration; requests carry it as
 * {"deviceAddress": "..."}.
 */
data class DeviceAddress(val deviceAddress: String) {
    fun toJson(): JSONObject = JSONObject().put("deviceAddress", deviceAddress)
}
