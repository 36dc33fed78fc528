package com.elvevan.android.push_lite.utils

import android.graphics.Color
import com.elvevan.android.push_lite.notification.entity.PushAction
import org.json.JSONArray

/**
 * The "actions" payload value: a JSON array of {"title": ..., "action": ...}, for example
 * [{"title": "Open", "action": "app://inbox"}]. Null or empty gives no actions.
 */
fun parseActions(messageId: String, actions: String?): List<PushAction> {
    if (actions.isNullOrEmpty()) return emptyList()
    val array = JSONArray(actions)
    return (0 until array.length()).map {
        val item = array.getJSONObject(it)
        PushAction.Action(messageId, item.optString("title"), item.optString("action"))
    }
}

/**
 * A colour such as "#FF0000" or "red"; -1 when it is missing or unreadable.
 */
fun String?.parseColor(): Int =
    if (isNullOrEmpty()) -1 else try {
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        -1
    }

/**
 * A vibration pattern such as "0,300,200,300" in milliseconds; empty when it is missing or
 * unreadable, which leaves the system default.
 */
fun String?.parseVibration(): List<Long> =
    this?.split(",")?.map { it.trim().toLongOrNull() ?: return emptyList() } ?: emptyList()
