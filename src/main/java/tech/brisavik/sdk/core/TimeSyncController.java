/*
 * Measures the device clock's offset from network time and stores it in whole seconds through
 * TimeCorrectionPrefs. The first sync call starts a worker thread that reads the Date header of an
 * HTTPS GET. The worker posts its outcome to the main looper, where the state moves to DONE and
 * the listener is told. The state never leaves DONE, so each instance fetches at most once and
 * later calls only replay the saved result.
 */
package tech.brisavik.sdk.core;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;

class TimeSyncController {
    private final TimeCorrectionPrefs clock;
    private Listener listener;
    private SyncState state = SyncState.NOT_STARTED;
    private SyncResult result;

    TimeSyncController(TimeCorrectionPrefs clock) {
        this.clock = clock;
    }

    /**
     * Each call replaces the listener, so only the most recent one hears onSyncFinished; a null
     * listener is allowed and simply gets no notifications.
     */
    void sync(Listener newListener) {
        listener = newListener;
        switch (state) {
            case NOT_STARTED:
                beginSync();
                break;

            case IN_PROGRESS:
                if (listener != null) {
                    listener.onSyncStarted();
                }
                break;

            case DONE:
                if (listener != null) {
                    listener.onSyncFinished(result);
                }
                break;

            default:break;
        }
    }

    private void beginSync() {
        state = SyncState.IN_PROGRESS;
        if (listener != null) {
            listener.onSyncStarted();
        }
        startWorker();
    }

    private void startWorker() {
        new Thread(this::queryNetworkTime).start();
    }

    private void queryNetworkTime() {
        try {
            long networkTime;
            try {
                networkTime = fetchNetworkTime();
            } catch (IOException e) {
                PcLogger.error("PCSyncTimeController", "Failed to obtain network time due to connectivity issues", e);
                // Posting to the main looper keeps every state change after the worker starts on
                // the main thread.
                new Handler(PayControlSdk.getContext().getMainLooper()).post(this::onConnectivityError);
                return;
            }
            long systemTime = System.currentTimeMillis();
            // Example: network time 1,000,500 ms and system time 1,000,000 ms give 0.5 s, which
            // Math.round turns into 1; an offset of -0.5 s gives 0.
            double correction = (networkTime - systemTime) / 1000.;
            final int correctionInt = (int) Math.round(correction);
            new Handler(PayControlSdk.getContext().getMainLooper()).post(() -> onCorrection(correctionInt));
        } catch (Exception e) {
            PcLogger.error("PCSyncTimeController", "Caught exception", e);
        }
    }

    private long fetchNetworkTime() throws IOException {
        final String url = "https://www.google.com";
        HttpURLConnection connection = PcNetworkClient.openConnection(url, "GET", null);
        try {
            // The status code is only logged, so any response with a parseable Date header is
            // accepted.
            int statusCode = connection.getResponseCode();
            PcLogger.info("PCSyncTimeController", "Sending 'GET' request to URL : " + url);
            PcLogger.info("PCSyncTimeController", "Response Code : " + statusCode);

            String dateStr;
            try {
                dateStr = connection.getHeaderField("Date");
            } catch (Exception e) {
                throw new IOException("No Date header in response", e);
            }
            try {
                return DateParser.parse(dateStr).getTime();
            } catch (Exception e) {
                throw new IOException("Invalid Date header format in response: \"" + dateStr + "\"", e);
            }
        } finally {
            // The connection is closed on every path, including the IOException ones.
            connection.disconnect();
        }
    }

    private void onCorrection(int correctionInt) {
        applyCorrection(correctionInt);
    }

    private void onConnectivityError() {
        finish(SyncResult.ERROR_CONNECTIVITY_ISSUE);
    }

    private void applyCorrection(int correctionSeconds) {
        // A correction that arrives after the sync has already finished is ignored.
        if (state != SyncState.IN_PROGRESS) {
            return;
        }
        long oldSeconds = clock.getCorrectionSeconds();
        PcLogger.info("PCSyncTimeController", "Obtained new time correction: " + correctionSeconds + " seconds, old time correction: " + oldSeconds + " seconds");
        // An equal value is not written again and is reported as TIME_ALREADY_CORRECT.
        if (correctionSeconds == oldSeconds) {
            finish(SyncResult.TIME_ALREADY_CORRECT);
        } else {
            clock.setCorrectionSeconds(correctionSeconds);
            finish(SyncResult.TIME_CORRECTED);
        }
    }

    private void finish(SyncResult resultValue) {
        // The first result is kept, and later calls to finish neither overwrite it nor notify
        // again.
        if (state == SyncState.DONE) {
            return;
        }
        state = SyncState.DONE;
        result = resultValue;
        if (listener != null) {
            listener.onSyncFinished(result);
        }
    }

    enum SyncResult {
        TIME_CORRECTED,
        TIME_ALREADY_CORRECT,
        CANCELLED_BY_USER,
        ERROR_CONNECTIVITY_ISSUE
    }

    private enum SyncState {
        NOT_STARTED,
        IN_PROGRESS,
        DONE
    }

    interface Listener {
        void onSyncStarted();
        void onSyncFinished(SyncResult result);
    }
}
