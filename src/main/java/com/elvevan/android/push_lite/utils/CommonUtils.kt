package com.elvevan.android.push_lite.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

object CommonUtils {

    /**
     * The application's manifest meta-data; an empty Bundle when it has none.
     */
    fun getMetaData(context: Context): Bundle =
        context.packageManager
            .getApplicationInfo(getPackageName(context), PackageManager.GET_META_DATA)
            .metaData ?: Bundle()

    fun getPackageName(context: Context): String = context.packageName
}
