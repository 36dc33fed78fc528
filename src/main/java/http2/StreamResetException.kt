package http2

import java.io.IOException

/** Thrown when a stream was terminated because of an error. */
internal class StreamResetException(@JvmField val errorCode: ErrorCode) :
    IOException("stream was reset: $errorCode")
