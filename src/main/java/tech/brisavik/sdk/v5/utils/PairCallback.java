/*
 * Delivers two strings together through onPair, or an ApiError, plus task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface PairCallback extends TaskCallback {
    void onPair(String secondInUpdaterString, String updaterString);

    void error(ApiError error);
}
