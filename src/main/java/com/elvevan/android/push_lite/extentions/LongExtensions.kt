package com.elvevan.android.push_lite.extentions

/**
 * A notification id from a message id: the remainder by Int.MAX_VALUE, so 42 stays 42.
 */
fun Long.toModInt(): Int = (this % Int.MAX_VALUE).toInt()
