/*
 * Generic suspending conversion from one input type to one output type.
 */
package com.elvevan.android.push_lite.notification.mapper

interface Mapper<I, O> {
    suspend fun map(input: I): O
}
