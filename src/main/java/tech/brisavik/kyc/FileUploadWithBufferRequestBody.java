/*
 * OkHttp request body that uploads an in-memory byte array and reports progress as it goes.
 * writeTo copies the data into the sink in reads of up to 512 bytes. After each read it flushes
 * and passes the running byte total to the listener. The content type is guessed once from the
 * file name; when no guess is possible, no media type is sent. The content length is always the
 * array size.
 */
package tech.brisavik.kyc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class FileUploadWithBufferRequestBody extends RequestBody {
    public interface ProgressListener {
        void transferred(long totalBytes);
    }

    private static final int SEGMENT_SIZE = 512;

    private final byte[] data;
    private final String contentType;
    private final ProgressListener listener;

    public FileUploadWithBufferRequestBody(byte[] data, String fileName, ProgressListener listener) {
        this.data = data;
        this.contentType = URLConnection.guessContentTypeFromName(fileName);
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return this.data.length;
    }

    @Override
    public MediaType contentType() {
        return this.contentType == null ? null : MediaType.parse(this.contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(data);
            source = Okio.source(inputStream);
            long total = 0;
            long read;
            // Each read moves up to SEGMENT_SIZE bytes into the sink's buffer, and the loop ends
            // at -1. After two full reads, for example, the listener has seen 512 and then 1024.
            while ((read = source.read(sink.getBuffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                // Flushing after each chunk pushes it downstream, so the reported total follows
                // bytes handed on rather than bytes only buffered.
                sink.flush();
                this.listener.transferred(total);
            }
        } finally {
            okhttp3.internal.Util.closeQuietly(source);
            if (source != null) {
                okhttp3.internal.Util.closeQuietly(source);
            }
            if (inputStream != null) {
                try {
                    // A close failure is logged, not rethrown, so it cannot replace an exception
                    // thrown by the copy loop.
                    inputStream.close();
                } catch (IOException e) {
                    Logger.e("FileUploadWithBufferRequestBody", "Failed to close input stream", e);
                }
            }
        }

    }
}
