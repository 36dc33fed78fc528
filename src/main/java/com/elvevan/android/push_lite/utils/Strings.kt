package com.elvevan.android.push_lite.utils

object Strings {
    /**
     * Null-safe: two nulls are equal.
     */
    fun equals(first: String?, second: String?): Boolean = first == second
}
