package tech.brisavik.kyc;

/**
 * Callback handling the response to a session start request: fills in the session data
 * from the response and stores the session.
 */
class SessionInfoCallback implements KYCRequestsManager.ResponseCallback {

    SessionInfoCallback(KYCManager.SessionCallback cb, KYCSession s) {
        callback = cb;
        session = s;
    }

    /**
     * Callback notified of the result
     */
    final KYCManager.SessionCallback callback;

    final KYCSession session;

    @Override
    public void success(KYCResponse res) {
        // The response must carry an analyzer type, a session id and at least one required source;
        // otherwise the session is left unchanged and error 10 is reported.
        KYCResponse.SessionResponse responseResult = res.getAnswer().getSessionResponse();

        // Check session init response
        if(responseResult == null || responseResult.getAnalyzerType() == null || responseResult.getSessionId() == null || responseResult.getRequiredSources() == null
                || responseResult.getRequiredSources().isEmpty()) {
            callback.error(new KYCError(10));
            return;
        }

        // Set the analyser and session id for this session and update requiredSources
        session.analyserType = responseResult.getAnalyzerType();
        // From here on the session has the id that getChallenge requires and that storage uses as
        // the record key.
        session.sessionId = responseResult.getSessionId();
        session.requiredSources = responseResult.getRequiredSources();
        // The tag matches KYCManager's, so these logs group with it. The storage result is only
        // logged.
        Logger.i("PCKYCManager", "Session is renewed in storage: " + KYCManager.storeSession(session));
        callback.success(session);

    }

    @Override
    public void error(KYCError error) {
        callback.error(error);
    }

    @Override
    public void transferred(long totalBytesSent) {

        ProgressNotifier.notifyProgress(this, totalBytesSent);

    }
}
