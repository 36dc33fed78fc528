package com.elvevan.android.push_lite.exception

/**
 * The push server could not be reached, answered with an HTTP error or an unreadable body, or
 * reported an error in its answer.
 */
class PushServerErrorException(val errorMessage: String?, cause: Throwable? = null) :
    Exception(errorMessage, cause)
