package liveness.errors

import java.io.IOException

/**
 * Thrown from the OkHttp authenticator when the service holds no token to retry with.
 */
class NoTokenError : IOException("No access token")
