package com.elvevan.android.push_lite

/**
 * Receives the outcome of an asynchronous server call: one of the two methods is called once.
 */
interface RequestCallback<T, E> {
    fun onResult(result: T)

    fun onError(error: E)
}
