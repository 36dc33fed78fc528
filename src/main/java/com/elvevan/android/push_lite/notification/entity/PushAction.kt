package com.elvevan.android.push_lite.notification.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * What a tap on a notification or one of its buttons does: getAction() is the link that the
 * launcher opens (MainActivity reads it from the "action" extra).
 */
sealed class PushAction(
    val messageId: String,
    val title: String?,
    val action: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(messageId)
        dest.writeString(title)
        dest.writeString(action)
    }

    /** A button of the notification, from the push's "actions". */
    class Action(messageId: String, title: String?, action: String) :
        PushAction(messageId, title, action) {
        companion object {
            @JvmField
            val CREATOR = creator { Action(it.readString()!!, it.readString(), it.readString()!!) }
        }
    }

    /** A tap on the notification's body: opens the push's deep link, if any. */
    class DeepLinkAction(messageId: String, deepLink: String?) :
        PushAction(messageId, null, deepLink ?: "") {
        companion object {
            @JvmField
            val CREATOR = creator {
                val messageId = it.readString()!!
                it.readString()
                DeepLinkAction(messageId, it.readString())
            }
        }
    }

    companion object {
        private fun <T> creator(read: (Parcel) -> T) = object : Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T = read(source)

            @Suppress("UNCHECKED_CAST")
            override fun newArray(size: Int): Array<T?> = arrayOfNulls<Any>(size) as Array<T?>
        }
    }
}
