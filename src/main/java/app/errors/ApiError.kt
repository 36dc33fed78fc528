package app.errors

/**
 * The liveness SDK's error: what its listeners receive and what its calls throw.
 */
class ApiError(message: String? = null, cause: Throwable? = null) : Exception(message ?: cause?.message, cause)
