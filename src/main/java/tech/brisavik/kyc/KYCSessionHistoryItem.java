package tech.brisavik.kyc;

/**
 * One entry of a session's status history: the status, the reason code the server gave and the
 * time as the server wrote it.
 */
public class KYCSessionHistoryItem {
    private final int reason;
    private final KYCSession.SessionStatus status;
    private final String time;

    KYCSessionHistoryItem(int reason, KYCSession.SessionStatus status, String time) {
        this.reason = reason;
        this.status = status;
        this.time = time;
    }

    public int getReason() {
        return reason;
    }

    public KYCSession.SessionStatus getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }
}
