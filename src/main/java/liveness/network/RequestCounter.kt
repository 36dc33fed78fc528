package liveness.network

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A request body of the given bytes that reports how much of it has been written, in percent.
 */
internal class RequestCounter(
    private val data: ByteArray,
    private val mediaType: MediaType,
    private val listener: ProgressListener?,
) : RequestBody() {

    interface ProgressListener {
        fun onProgress(percentage: Int)
    }

    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = data.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var written = 0
        while (written < data.size) {
            val count = minOf(CHUNK_SIZE, data.size - written)
            sink.write(data, written, count)
            written += count
            listener?.onProgress((written.toLong() * 100 / data.size).toInt())
        }
    }

    companion object {
        private const val CHUNK_SIZE = 8192

        /** The number of interceptors of the last API client built. */
        var requestCount = 0
            private set

        fun updateRequestCount(count: Int) {
            requestCount = count
        }
    }
}
