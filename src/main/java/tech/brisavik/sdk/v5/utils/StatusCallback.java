/*
 * Success, or a failure described by a PCError, an ApiError and a DeclineInfo together.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.DeclineInfo;

public interface StatusCallback extends TaskCallback {
    void success();
    void error(PCError sdkError, ApiError apiError, DeclineInfo declineInfo);
}
