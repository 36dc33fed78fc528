package com.elvevan.android.push_lite.exception

/**
 * A push client's token is known to be unusable.
 */
class InvalidTokenException(message: String?) : Exception(message)
