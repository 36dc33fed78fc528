package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/** Thrown when a stream was terminated because of an error. */
internal class StreamResetException(@JvmField val errorCode: ErrorCode) :
    IOException("stream was reset: $errorCode")
