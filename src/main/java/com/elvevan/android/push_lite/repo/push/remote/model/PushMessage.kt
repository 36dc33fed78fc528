/*
 * Carries one message id across a Parcel: writeToParcel writes only that string, and CREATOR reads
 * it back.
 */
package com.elvevan.android.push_lite.repo.push.remote.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A message synced from the server; messageId is "serverId:id".
 */
class PushMessage(val messageId: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(messageId)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushMessage> {
            // The !! throws if the parcel holds a null where the id should be.
            override fun createFromParcel(source: Parcel) = PushMessage(source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<PushMessage>(size)
        }
    }
}
