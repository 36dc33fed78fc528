package tech.brisavik.sdk.core;

/**
 * Turns raw session data into a PCUser object.
 */
interface SessionParser {
    /**
     * Parses raw data (string) and creates PC user object
     *
     * @param data data to parse
     * @return created object
     */
    PCUser parseSession(String data);
}
