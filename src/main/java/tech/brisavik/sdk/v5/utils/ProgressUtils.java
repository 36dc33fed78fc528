/*
 * Holds a static notifyProgress that takes a ProgressCallback together with processed and total
 * counts.
 */
package tech.brisavik.sdk.v5.utils;

public final class ProgressUtils {

    public static void notifyProgress(ProgressCallback callback, int processed, int totalCount) {
    }

}
