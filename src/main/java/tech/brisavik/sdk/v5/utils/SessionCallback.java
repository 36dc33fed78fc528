/*
 * Delivers ScoringSettings on success, or a PCError and ApiError pair on failure.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.ScoringSettings;

public interface SessionCallback extends TaskCallback {
    void success(ScoringSettings settings);
    void error(PCError pcError, ApiError apiError);
}
