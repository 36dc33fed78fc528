/*
 * The notify method takes a listener and a byte count and does nothing with either.
 */
package tech.brisavik.kyc;

public final class ProgressNotifier {
    public static void notifyProgress(FileUploadWithBufferRequestBody.ProgressListener listener, long sent) {
    }
}
