package tech.brisavik.kyc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

import le.b0_2;
import le.f_2;
import le.o_2;

import xd.d0_2;
import xd.y_2;

class FileUploadWithBufferRequestBody extends d0_2 {
    public interface ProgressListener {
        void transferred(long totalBytes);
    }

    private static final int SEGMENT_SIZE = 512;

    private final byte[] data;
    private final String contentType;
    private final ProgressListener listener;

    public FileUploadWithBufferRequestBody(byte[] data, String fileName, ProgressListener listener) {
        this.data = data;
        // Guessed from the file name's extension; an unknown extension yields null.
        this.contentType = URLConnection.guessContentTypeFromName(fileName);
        this.listener = listener;
    }

    /**
     * Always the full buffer length, so the whole array is written.
     */
    @Override
    public long contentLength() {
        return this.data.length;
    }

    @Override
    public y_2 contentType() {
        return y_2.g(this.contentType);
    }

    @Override
    public void writeTo(f_2 sink) throws IOException {
        b0_2 source = null;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(data);
            source = o_2.f(inputStream);
            long total = 0;
            long read;
            // Moves at most 512 bytes per pass. With a 1300-byte array read in full segments, the
            // listener sees 512, 1024, then 1300.
            while ((read = source.i0(sink.t(), SEGMENT_SIZE)) != -1) {
                total += read;
                // Flushing each segment makes the reported count reflect bytes handed on, not just
                // buffered.
                sink.flush();
                // Called without a null check, so a listener is required.
                this.listener.transferred(total);
            }
        } finally {
            yd.b_2.j(source);
            if (source != null) {
                yd.b_2.j(source);
            }
            if (inputStream != null) {
                try {
                    // A close failure is only logged, never rethrown.
                    inputStream.close();
                } catch (IOException e) {
                    Logger.e("FileUploadWithBufferRequestBody", "Failed to close input stream", e);
                }
            }
        }

    }
}
