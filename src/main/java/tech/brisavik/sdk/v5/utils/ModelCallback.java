/*
 * Delivers a CertificateInfo on success or an ApiError, plus TaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.CertificateInfo;

public interface ModelCallback extends TaskCallback {
    void success(CertificateInfo modelData);
    void error(ApiError error);
}
