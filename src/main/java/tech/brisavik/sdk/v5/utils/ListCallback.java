/*
 * Delivers a List of License2 results or an ApiError, plus TaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import java.util.List;

import tech.brisavik.sdk.core.License2;

public interface ListCallback extends TaskCallback {
    void onResults(final List<License2> results);
    void error(ApiError error);
}
