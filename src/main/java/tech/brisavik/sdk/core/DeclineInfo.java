package tech.brisavik.sdk.core;

/**
 * A transaction's declination: its reason and decline code, as sent to the server or shown for
 * offline declination.
 */
public class DeclineInfo {
    protected String reason;
    protected String code;

    public String getReason() {
        return reason;
    }

    public String getCode() {
        return code;
    }
}
