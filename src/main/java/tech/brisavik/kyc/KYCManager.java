/*
 * Runs the client side of a KYC session: it creates a session on the connector, makes server calls
 * against it, uploads media and keeps an encrypted copy of each session in local storage. A
 * session is created through startSession, whose response handler fills in the session id and
 * required sources and stores the session. Each later server call on that session first goes
 * through getChallenge, which reuses or refreshes the session's challenge before the request is
 * sent with the session's auth headers. Results and errors come back only through the callback
 * interfaces declared at the end. Some handlers write the updated session back to storage with
 * storeSession, and listSessions reads those records back by decrypting them.
 */
package tech.brisavik.kyc;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import sberid.SberUrlBuilder;

import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/** 
 * <p>This class contains methods to process all possible operations in the scope of KYC
 * scenario, including session handling, data upload and result retrieval.</p>
 *
 * <p>When session is started, its data is stored in internal storage as {@link PCObject}
 * with place name {@value #PREFS_STORAGE_NAME}. If proper care is not taken, the number of
 * sessions in storage may keep growing, thus {@link #listSessions()} and
 * {@link #deleteSession(KYCSession)} methods may be used.</p>
 *
 * <p>Most of session handling methods require a session to be passed as an argument.</p>
 */
public class KYCManager {

    /**
     * Place name for storing, listing and resolving sessions
     */
    private static final String PREFS_STORAGE_NAME = "prefs_kyc_sessions";

    /**
     * Upper limit of stored session number
     */
    private static final int SESSIONS_MAX_COUNT = 1024;

    /**
     * Tag for logging
     */
    private static final String TAG = "PCKYCManager";

    /**
     * Minimum allowable time (in millis) remaining for a challenge not to be re-requested
     */
    private static final int CHALLENGE_VALIDITY_ALLOWANCE = 15000;


    /**
     * Approves session's OCR results.
     *
     * @param kycSession - session to approve OCR results of
     * @param callback   - callback to receive results
     */
    public static void approveOCRResults(final KYCSession kycSession, SessionCallback callback) {
        // Both OCR decision methods share handleOCRResults and differ only in the flag sent to the
        // server, so approving and declining follow the same challenge, request and store path.
        handleOCRResults(kycSession, callback, true);
    }

    /**
     * Declines session's OCR results.
     *
     * @param kycSession - session to decline OCR results of
     * @param callback   - callback to receive results
     */
    public static void declineOCRResults(final KYCSession kycSession, SessionCallback callback) {
        // Passing false makes handleOCRResults send a decline and log "declined" instead of
        // "approved".
        handleOCRResults(kycSession, callback, false);
    }

    /**
     * Declines session.
     *
     * @param kycSession - session to decline
     * @param callback   - callback to receive results
     */
    public static void declineSession(final KYCSession kycSession, final SessionCallback callback) {
        // A fresh challenge is secured first, so the decline request carries auth headers built
        // from a challenge with at least the allowance of validity left.
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                // The connector URL comes from the session itself, so each session talks to the
                // connector it was created with.
                final KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.declineSession(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        // The new status is set only on the in-memory session object; this method
                        // does not call storeSession, so a later listSessions returns whatever
                        // status was last stored.
                        session.sessionStatus = KYCSession.SessionStatus.VERIFICATION_DECLINED_BY_USER;
                        Logger.i(TAG, "Session was declined");
                        // The same session instance returned by getChallenge is handed back, which
                        // is the caller's own object with any refreshed challenge in it.
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        // Byte counts are reported through ProgressNotifier, keyed by this
                        // response callback, rather than to the caller's SessionCallback.
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Deletes all the stored session records.
     */
    public static void deleteAllRestoredSessions() {
        // Removes the whole group of session records in one call by passing the place name as the
        // key, rather than deleting each session id.
        PCSDKCore sdk = KYC.getInstance().getPCSDK();
        // performPlacedTasks is called right after the deletion request, the same pairing used in
        // deleteSession.
        sdk.deleteAllObjectsWithKey(PREFS_STORAGE_NAME);
        sdk.performPlacedTasks();
    }

    /**
     * Deletes the stored session record.
     *
     * @param kycSession - session to delete
     */
    public static void deleteSession(KYCSession kycSession) {
        try {
            PCSDKCore sdk = KYC.getInstance().getPCSDK();
            // Records are keyed by session id, the same id storeSession uses for
            // createObjectEditor, so this removes exactly that session's stored copy.
            sdk.deleteObject(kycSession.sessionId);
            sdk.performPlacedTasks();
        } catch (Exception e) {
            // Any failure, such as a null session, is only logged; the caller gets no result and
            // cannot tell whether the record was removed.
            Logger.e(TAG, "Caught exception while closing the session", e);
        }
    }


    /**
     * Constructs session data from the given parameters and starts the session.
     *
     * @param verificationConfigURL - verification config url
     * @param pcKycConnectorUrl - connector url
     * @param pcKycServicePublicKeyStr - public key of the KYC service
     * @param pcKycServiceRedirectUrl - application redirect path
     * @param deviceType - device type
     * @param callback - callback to receive results
     */
    public static void startSession(String verificationConfigURL, String pcKycConnectorUrl, String pcKycServicePublicKeyStr, String pcKycServiceRedirectUrl, DeviceType deviceType, SessionCallback callback) {

        KYCSession kycSession = null;
        try {

            // Construction failures of any kind turn into KYCError(2) and stop here, so no key
            // pair is generated and no request is made.
            kycSession = new KYCSession(verificationConfigURL, pcKycConnectorUrl, pcKycServicePublicKeyStr);
        } catch (Exception e) {
            Logger.e(TAG, "Caught exception while constructing session data", e);
            // The callback gets the error on the calling thread before any network activity
            // happens.
            callback.error(new KYCError(2));
            return;
        }

        // Both public overloads end in the private startSession, which generates keys and sends
        // the create request.
        startSession(kycSession, pcKycServiceRedirectUrl, deviceType, callback);
    }

    /**
     * Constructs session data from the given config json and starts the session.
     *
     * @param json - KYC config json
     * @param pcKycServiceRedirectUrl - application redirect path
     * @param deviceType - device type
     * @param callback - callback to receive results
     */
    public static void startSession(String json, String pcKycServiceRedirectUrl, DeviceType deviceType, SessionCallback callback) {
        KYCSession kycSession = null;
        try {
            // This overload reads all the session settings from one config JSON instead of three
            // separate strings.
            kycSession = new KYCSession(json);
        } catch (Exception e) {
            Logger.e(TAG, "Caught exception while constructing session data", e);
            callback.error(new KYCError(2));
            return;
        }

        // The redirect URL is passed into the same slot as in the other overload.
        startSession(kycSession, pcKycServiceRedirectUrl, deviceType, callback);
    }



    /**
     * Starts verification of the session with the given verifier.
     *
     * For the {@link KYCSession.Verifier#ESIA} and {@link KYCSession.Verifier#SBER_ID} verifiers
     * the callback receives the url the user must follow; for the other verifiers it receives null.
     *
     * @param kycSession - verification session
     * @param verifier - {@link KYCSession.Verifier Verifier} verification to start
     * @param callback - callback to receive results
     */
    public static void startVerification(final KYCSession kycSession, final KYCSession.Verifier verifier, final StartVerificationCallback callback) {

        // Verification can start only on a session with an id, because getChallenge rejects
        // sessions whose sessionId is still null.
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                final KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                // The chosen verifier is sent to the server and also picks, in the switch below,
                // how the response is turned into a result.
                requestsManager.startValidation(session.sessionId, verifier, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        switch (verifier) {
                            case SBER_ID: {
                                // For SBER_ID every credential field is needed to build the URL,
                                // so any missing one fails the whole call with KYCError(10) and no
                                // URL is returned.
                                KYCResponse.SberCredentials sberCredentials = response.getAnswer().getSberCredentials();
                                // The check covers the credentials object plus six fields: client
                                // id, code challenge, challenge method, nonce, redirect URL and
                                // state.
                                if (sberCredentials == null || sberCredentials.getClientId() == null
                                        || sberCredentials.getCodeChallenge() == null || sberCredentials.getCodeChallengeMethod() == null
                                        || sberCredentials.getNonce() == null || sberCredentials.getRedirectUrl() == null
                                        || sberCredentials.getState() == null) {
                                    callback.error(new KYCError(10));
                                    return;
                                }
                                // The URL the user must open is built locally from the returned
                                // credentials, not taken directly from the server.
                                SberUrlBuilder sberUrlBuilder = new SberUrlBuilder();
                                callback.success(session, sberUrlBuilder.buildUrl(sberCredentials));
                                break;
                            }
                            case ESIA: {
                                // For ESIA the server returns the URL directly, so only its
                                // presence is checked.
                                KYCResponse.EsiaCredentials esiaCredentials = response.getAnswer().getEsiaCredentials();
                                if (esiaCredentials == null || esiaCredentials.getUrl() == null) {
                                    callback.error(new KYCError(10));
                                    return;
                                }
                                callback.success(session, esiaCredentials.getUrl());
                                break;
                            }
                            // These two verifiers report success with a null result, so callers
                            // must not expect a URL for them.
                            case ASTRAL_PLATFORM:
                            case FNS:
                                //Nothing to return
                                callback.success(session, null);
                                break;
                        }
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Ensures the session holds a challenge that stays valid for at least
     * {@link #CHALLENGE_VALIDITY_ALLOWANCE} millis, requesting a new one otherwise.
     */
    static void getChallenge(final KYCSession kycSession, final SessionCallback callback) {
        // The current challenge may be reused while it's still valid
        if (kycSession.sessionId == null) { // Something wrong, session is not inited
            // A session without an id has not finished startSession, so no request can be made for
            // it; the caller gets KYCError(2).
            callback.error(new KYCError(2));
            return;
        } else if( kycSession.challenge != null ) {
            // challengeValidity is multiplied by 1000, so it is handled as seconds while
            // getApproximateTime is handled as millis; e.g. validity 1000 and time 990000 give
            // 10000 ms left.
            long timeLeftMillis = kycSession.challengeValidity * 1000L - KYC.getInstance().getPCSDK().getApproximateTime();
            // With the 15000 ms allowance, the example above (10000 ms left) requests a new
            // challenge, while 20000 ms left would reuse the current one with no network call.
            if (timeLeftMillis >= CHALLENGE_VALIDITY_ALLOWANCE) {
                callback.success(kycSession);
                return;
            }
        }

        // This point is reached when there is no challenge yet or when the current one is too
        // close to expiry.
        Logger.i(TAG, "Getting challenge for session " + kycSession.sessionId);
        KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(kycSession.pcKycConnectorUrl, true);
        requestsManager.getChallenge(kycSession.sessionId, new KYCRequestsManager.ResponseCallback() {
            @Override
            public void success(KYCResponse response) {
                if( response.getAnswer().getChallengeResponse() == null ) {
                    callback.error(new KYCError(10));
                    return;
                }
                // The challenge arrives Base64 encoded and is kept as raw bytes on the session,
                // where the auth header methods can use it.
                kycSession.challenge = Base64.decode(response.getAnswer().getChallengeResponse().getChallenge(), Base64.NO_WRAP);
                // The session object is updated in place, so the caller's reference sees the new
                // challenge even if the following request fails.
                kycSession.challengeValidity = response.getAnswer().getChallengeResponse().getChallengeValidity();
                Logger.i(TAG, "Got challenge until " + kycSession.challengeValidity);
                callback.success(kycSession);
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }

            @Override
            public void transferred(long numBytes) {
                ProgressNotifier.notifyProgress(this, numBytes);
            }
        });

    }

    /**
     * Returns the list of sessions stored on this device.
     *
     * @return list of stored sessions
     */
    public static List<KYCSession> listSessions() {
        List<KYCSession> sessions = new ArrayList<>();
        PCSDKCore sdk = KYC.getInstance().getPCSDK();
        // Every record under the session place name is visited; a record that cannot be read is
        // skipped, so one bad entry does not hide the others.
        for( final PCObject obj : sdk.getAllObjectsWithPlace(PREFS_STORAGE_NAME) ) {
            try {
                String dataAsBase64 = obj.getDataAsBase64();
                // Empty records are skipped silently, while undecodable ones below are logged.
                if (dataAsBase64 == null || dataAsBase64.isEmpty()) {
                    continue;
                }
                // Stored records hold Base64 text of the bytes produced by
                // SessionDataCryptor.getEncryptedBytesForStorage in storeSession.
                byte[] data = Utilities.decodeBase64(dataAsBase64);
                if (data == null) {
                    Logger.e(TAG, "Invalid session  data in storage");
                    continue;
                }

                // Parse stored session. Initialization vector is stored as the first block
                ByteArrayInputStream bIn = new ByteArrayInputStream(data);
                // Each record is laid out as one BLOCK_SIZE initialization vector followed by the
                // ciphertext, so the cryptor's output must keep this layout for reading back to
                // work.
                byte[] ivBuffer = new byte[SessionDataCryptor.BLOCK_SIZE];
                bIn.read(ivBuffer);
                // A record shorter than BLOCK_SIZE gives a negative array size here; the exception
                // is caught below and that record is left out.
                byte[] encryptedData = new byte[data.length - SessionDataCryptor.BLOCK_SIZE];
                bIn.read(encryptedData);
                // The object id is the session id used when storing, and it is passed back in so
                // decryption uses the same per-session input as encryption.
                sessions.add(SessionDataCryptor.decryptDataForSession(sdk, obj.getId(), encryptedData, ivBuffer));
            } catch (Exception e) {
                // Failures are caught per record, so the returned list holds only the sessions
                // that decrypted and parsed.
                Logger.e(TAG, "Caught exception while parsing stored session data", e);
            }
        }
        return sessions;
    }

    private static void startSession(final KYCSession kycSession, String deviceId, DeviceType deviceType, SessionCallback callback) {
        // Key generation comes before the create request; a non-zero result is used as the error
        // code itself, so the caller sees the generator's own code.
        int initKeyResult = kycSession.generateKeyPair();
        Logger.i(TAG, "Generated key pair with result: " + initKeyResult);
        // On failure no request is sent and the session never gets an id.
        if (initKeyResult != 0) {
            callback.error(new KYCError(initKeyResult));
            return;
        }

        KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(kycSession.pcKycConnectorUrl, true);
        PCSDKCore sdk = KYC.getInstance().getPCSDK();
        // The public overloads pass their redirect URL as the second argument here, and it is
        // forwarded to createSession together with the app's package name; SessionInfoCallback
        // fills in the id and required sources and stores the session.
        requestsManager.createSession(kycSession, deviceId, deviceType, sdk.getContext().getPackageName(), null, new SessionInfoCallback(callback, kycSession));
    }

    /**
     * Requests the sources required for the session and stores the updated session.
     */
    public static void getRequiredSources(final KYCSession kycSession, final SessionCallback callback) {
        // The server's list replaces the session's required sources, which uploadMedia checks
        // before sending anything.
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.getRequiredSources(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        // A missing list fails with KYCError(10) and leaves the old required
                        // sources unchanged.
                        List<String> sources = response.getAnswer().getRequiredSourcesResponse();
                        if (sources == null) {
                            callback.error(new KYCError(10));
                            return;
                        }
                        ArrayList<KYCSession.MediaSourceType> requiredSources = new ArrayList<>();
                        // Names that do not match a MediaSourceType constant are logged and
                        // dropped; e.g. a list with one known and one unknown name leaves a single
                        // entry.
                        for (String src : sources) {
                            try {
                                KYCSession.MediaSourceType type = KYCSession.MediaSourceType.valueOf(src);
                                requiredSources.add(type);
                            } catch (Exception e) {
                                Logger.e(TAG, "Invalid source " + src, e);
                            }
                        }
                        // The list is replaced as a whole, not merged, so sources the server no
                        // longer lists can no longer be uploaded.
                        session.requiredSources = requiredSources;
                        // Storing happens before the callback, and a failed store is only logged;
                        // the callback still gets success.
                        Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError err) {
                        callback.error(err);
                    }

                    @Override
                    public void transferred(long num) {
                        ProgressNotifier.notifyProgress(this, num);
                    }
                });
            }

            @Override
            public void error(KYCError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Requests the current status of the session and stores the updated session.
     */
    public static void getSessionStatus(final KYCSession kycSession, final SessionStatusCallback callback) {
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.getSessionStatus(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {

                        // Both a missing status object and an unknown status code below fail with
                        // KYCError(10), and in those cases the session is not changed.
                        KYCResponse.StatusResponse statusResponse = response.getAnswer().getStatusResponse();
                        if(statusResponse == null) {
                            callback.error(new KYCError(10));
                            return;
                        }

                        KYCSession.SessionStatus status = null;
                        // The numeric code from the server is matched against each SessionStatus
                        // code; the first match wins.
                        for (KYCSession.SessionStatus sessionStatus : KYCSession.SessionStatus.values()) {
                            if (sessionStatus.code == statusResponse.getStatus()) {
                                status = sessionStatus;
                                break;
                            }
                        }
                        // Unlike getStatusHistory, which maps unknown codes to UNDEFINED, an
                        // unknown current status is treated as an error.
                        if (status == null) {
                            callback.error(new KYCError(10));
                            return;
                        }
                        // The plain status is kept on the session and saved below, while the
                        // extended details go only to the callback.
                        session.sessionStatus = status;
                        KYCSession.ExtendedSessionStatus extendedStatus = new KYCSession.ExtendedSessionStatus();
                        extendedStatus.sessionStatus = status;
                        extendedStatus.createdAt = statusResponse.getCreatedAt();
                        extendedStatus.updatedAt = statusResponse.getUpdatedAt();
                        // Analyses results and device info are copied only when present, otherwise
                        // the fields keep the defaults of a new ExtendedSessionStatus.
                        if(statusResponse.getAnalysesResults() != null) {
                            extendedStatus.analysesResults = statusResponse.getAnalysesResults();
                        }
                        extendedStatus.appExtra = statusResponse.getAppExtra();
                        if(statusResponse.getDeviceInfo() != null) {
                            extendedStatus.deviceInfo = statusResponse.getDeviceInfo();
                        }
                        extendedStatus.pcSystemId = statusResponse.getPcSystemId();

                        // Verifier name and status are each resolved on their own; an unknown
                        // value is logged and its field left unset, without failing the call.
                        if(statusResponse.getVerifierStatus() != null) {
                            if(statusResponse.getVerifierStatus().getName() != null) {
                                try {
                                    extendedStatus.verifier = KYCSession.Verifier.valueOf(statusResponse.getVerifierStatus().getName());
                                } catch (Exception e) {
                                    Logger.e(TAG, "Cannot resolve verifier name", e);
                                }
                            }
                            if(statusResponse.getVerifierStatus().getStatus() != null) {
                                try {
                                    extendedStatus.verifierStatus = KYCSession.VerifierStatus.valueOf(statusResponse.getVerifierStatus().getStatus());
                                } catch (Exception e) {
                                    Logger.e(TAG, "Cannot resolve verifier status", e);
                                }
                            }
                        }
                        // The stored copy gets the new session status before the caller is
                        // notified.
                        Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));
                        callback.success(session, extendedStatus);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Requests the history of the session's statuses.
     */
    public static void getStatusHistory(final KYCSession kycSession, final StatusHistoryCallback callback) {
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.getStatusHistory(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        // History is not stored on the session; it only goes to the callback.
                        List<KYCResponse.StatusHistoryItemResponse> responseItemsLoop = response.getAnswer().getStatusHistoryItemsResponse();
                        if(responseItemsLoop == null) {
                            callback.error(new KYCError(10));
                            return;
                        }
                        // The result array keeps the server's order and length, one item per
                        // history entry.
                        KYCSessionHistoryItem[] items = new KYCSessionHistoryItem[responseItemsLoop.size()];
                        for (int i = 0; i < items.length; i++) {
                            KYCResponse.StatusHistoryItemResponse itemsLoop = responseItemsLoop.get(i);

                            // Starting from UNDEFINED means an unknown code still produces an item
                            // instead of failing the whole history.
                            KYCSession.SessionStatus statusLoop = KYCSession.SessionStatus.UNDEFINED;
                            for (KYCSession.SessionStatus status : KYCSession.SessionStatus.values()) {
                                if (status.code == itemsLoop.getStatus()) {
                                    statusLoop = status;
                                    break;
                                }
                            }

                            // Reason and time are read straight from the response fields and not
                            // checked for null.
                            items[i] = new KYCSessionHistoryItem(itemsLoop.reason, statusLoop, itemsLoop.time);
                        }
                        Logger.i(TAG, "Got history of " + items.length + " statuses");
                        // An empty list from the server gives an empty array through success, not
                        // an error.
                        callback.success(session, items);

                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Requests the OCR results of the session.
     */
    public static void getOCRResults(final KYCSession kycSession, final OCRResultsCallback callback) {
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.getOCRResults(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        if (response.getAnswer().getOcrResults() == null) {
                            callback.error(new KYCError(10));
                            return;
                        }
                        callback.success(session, response.getAnswer().getOcrResults());
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Requests the user key of the session, imports and activates it.
     */
    public static void getPCUser(final KYCSession kycSession, final GetPCUserCallback callback) {
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.getPCUser(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        // The key arrives as a JSON map and is turned back into a JSON string
                        // because importUser takes a string.
                        Map<String, Object> pcKey = response.getAnswer().getPcKey();
                        if (pcKey == null) {
                            callback.error(new KYCError(10));
                            return;
                        }
                        try {
                            // Any exception from here on, including JSON conversion, becomes a
                            // KYCError built from that exception.
                            String keyJson = new JSONObject(pcKey).toString();
                            Logger.i(TAG, "Extracted key info");
                            // Import and activation failures both give KYCError(7), so callers
                            // cannot tell the two apart by code.
                            PCUser pcUser = PCUsersManager.importUser(keyJson);
                            if (pcUser == null) {
                                Logger.e(TAG, "Cannot import PCUser");
                                callback.error(new KYCError(7));
                                return;
                            }
                            // The session id is used as the activation code, so activation depends
                            // on the session id the server issued in startSession.
                            int activateResult = PCUsersManager.activateWithCode(pcUser, session.sessionId);
                            Logger.i(TAG, "Activated user with result: " + activateResult);
                            if (activateResult != 0) {
                                callback.error(new KYCError(7));
                                return;
                            }
                            callback.success(session, pcUser);
                        } catch (Exception e) {
                            // Wrapping the exception keeps its cause in the error passed to the
                            // caller.
                            callback.error(new KYCError(e));
                        }
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }


    /**
     * Requests the list of verifiers available for the session.
     */
    public static void getVerifiers(final KYCSession kycSession, final VerifiersListCallback callback) {
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                requestsManager.getVerifiers(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        // The verifier list is returned to the caller only; the session itself is
                        // not changed or stored.
                        List<String> verifNames = response.getAnswer().getVerifiers();
                        if(verifNames == null) {
                            callback.error(new KYCError(10));
                            return;
                        }
                        List<KYCSession.Verifier> verifiers = new ArrayList<>();
                        // Names with no matching Verifier constant are logged and skipped, so the
                        // list can be shorter than the server's, or empty.
                        for(String name : verifNames) {
                            try {
                                verifiers.add(KYCSession.Verifier.valueOf(name));
                            } catch (Exception e) {
                                Logger.e(TAG, "Cannot resolve verifier " + name);
                            }
                        }
                        // An empty list is still reported through success.
                        callback.success(session, verifiers);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Approves or declines the session's OCR results and stores the updated session.
     */
    private static void handleOCRResults(final KYCSession kycSession, final SessionCallback callback, final boolean doApprove) {

        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true);
                // The flag goes to the server as the OCR decision; the response body is not read,
                // any success counts.
                requestsManager.handleOCRResults(session.sessionId, doApprove, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        Logger.i(TAG, "Successfully " + (doApprove ? "approved" : "declined") + " OCR results");
                        // The session is stored after the decision even though this method sets
                        // none of its fields itself.
                        Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    @Override
                    public void transferred(long numBytes) {
                        ProgressNotifier.notifyProgress(this, numBytes);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Wrapper method for
     * {@link #uploadMedia(KYCSession, byte[], String, KYCSession.MediaSourceType, KYCManager.SessionCallback)}.
     */
    public static void uploadMedia(final KYCSession kycSession, final File data, final KYCSession.MediaSourceType type, SessionCallback callback) {
        // The whole file is read into memory before upload, since the byte-array overload does the
        // real work.
        byte[] dataArray = Utilities.readFileToByteArray(data);
        // The extension is taken from the last dot of the name; e.g. "scan.front.png" gives
        // ".png", and a name with no dot gives null so the default for the type is used.
        int dotIndex = data.getName().lastIndexOf('.');
        // Without an extension the default one for the type is used
        String ext = dotIndex >= 0 ? data.getName().substring(dotIndex) : null;
        // The extension keeps its leading dot, which the byte-array overload appends directly to
        // the generated file name.
        uploadMedia(kycSession, dataArray, ext, type, callback);
    }

    /**
     * Wrapper method for {@link #uploadMedia(KYCSession, byte[], String, KYCSession.MediaSourceType, KYCManager.SessionCallback)}.
     */
    public static void uploadMedia(final KYCSession kycSession, final InputStream dataStream, String dataExt, final KYCSession.MediaSourceType type, SessionCallback callback) {
        // The stream is read to its end into a byte array; the extension is passed through as
        // given.
        byte[] data = Utilities.readInputStreamToByteArray(dataStream);
        uploadMedia(kycSession, data, dataExt, type, callback);
    }

    /**
     * Uploads media data of the session.
     * If the type is not among the session's required sources, the callback gets an error.
     * Upload progress is reported if the callback is an {@link UploadMediaCallback}.
     *
     * @param kycSession main session
     * @param data uploaded buffer as bytes array
     * @param fileExtension file extension with leading dot, e.g. ".jpg" or ".mp4"; if null, it is chosen by type
     * @param type media source type
     * @param callback main callback
     */
    public static void uploadMedia(final KYCSession kycSession, final byte[] data, final String fileExtension, final KYCSession.MediaSourceType type, SessionCallback callback) {
        // The check uses the session's requiredSources as set by startSession or
        // getRequiredSources; a type not listed fails with KYCError(5) before any challenge or
        // network work.
        if (!kycSession.requiredSources.contains(type)) {
            callback.error(new KYCError(5));
            return;
        }
        getChallenge(kycSession, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                // Each upload gets a fresh random file name, so uploading the same type twice
                // produces two distinct names.
                String filename = type.name() + "_" + UUID.randomUUID().toString();
                // With no extension the two video liveness types get ".mp4" and every other type
                // ".jpg"; e.g. VIDEO_LIVENESS_SCAN gives "VIDEO_LIVENESS_SCAN_<uuid>.mp4".
                filename += fileExtension != null ? fileExtension : (
                        type == KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE || type == KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN ? ".mp4" : ".jpg"
                );
                // Uploads use false as the second argument to getInstance, while the other
                // requests in this class use true.
                KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(session.pcKycConnectorUrl, false);
                // Uploads use getAuthHeadersForData, which takes the data and type, instead of the
                // plain getAuthHeaders used by the other requests.
                requestsManager.uploadMedia(session.sessionId, session.getAuthHeadersForData(data, type), data, filename, new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        Logger.i(TAG, "Uploaded " + type + " (" + data.length + " bytes)");
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }


                    @Override
                    public void transferred(long num) {
                        // Progress goes only to callbacks that implement UploadMediaCallback, with
                        // the total always set to the full byte-array length; plain callbacks
                        // receive no progress.
                        if(callback instanceof UploadMediaCallback) {
                            ((UploadMediaCallback) callback).onSomeDataUploaded(type, num, data.length);
                        }
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Uploads multiple pieces of data one after another. Each uploaded element is removed from the map.
     *
     * If the callback is an {@link UploadMediaCallback}, its
     * {@link UploadMediaCallback#onSomeDataUploaded(KYCSession.MediaSourceType, long, long)} method
     * is called with the upload progress.
     *
     * {@link SessionCallback#success(KYCSession)} is called after all the elements are uploaded,
     * {@link SessionCallback#error(KYCError)} on the first failure.
     *
     * @param session - {@link KYCSession session}
     * @param data - {@link HashMap} of {@link KYCSession.MediaSourceType source types}
     *            and corresponding sources represented as {@link File files}
     * @param callback - The callback to be notified of the process status.
     */
    public static void uploadAllMedia(final KYCSession session, final HashMap<KYCSession.MediaSourceType, File> data, final SessionCallback callback) {
        // The map is consumed one entry per call: each call uploads one entry, and its success
        // callback calls this method again with the same map.
        Logger.i(TAG, "Uploading " + data.size() + " elements");
        // A new iterator is taken on each call, and the entry is removed through the map after
        // next() without using that iterator again.
        Iterator<KYCSession.MediaSourceType> it = data.keySet().iterator();
        if (it.hasNext()) {
            final KYCSession.MediaSourceType type = it.next();
            // The entry is removed before its upload starts, so after a failure the map holds only
            // the entries not yet tried.
            final File file = data.remove(type);
            Logger.i(TAG, "Uploading data of type " + type);
            uploadMedia(session, file, type, new UploadMediaCallback() {
                @Override
                public void success(KYCSession session) {
                    Logger.i(TAG, "Data of type " + type + " was uploaded");
                    // The next upload starts only after this one succeeds, so the files are sent
                    // one at a time in the map's iteration order.
                    uploadAllMedia(session, data, callback);
                }

                @Override
                public void error(KYCError error) {
                    // The first failure ends the chain; the remaining entries are not uploaded.
                    callback.error(error);
                }

                @Override
                public void onSomeDataUploaded(KYCSession.MediaSourceType type, long uploadedBytesAmount, long totalContentSize) {
                    // Progress is passed on only if the caller's callback can take it; the type
                    // argument names the file currently being sent.
                    if(callback instanceof UploadMediaCallback) {
                        ((UploadMediaCallback) callback).onSomeDataUploaded(type, uploadedBytesAmount, totalContentSize);
                    }
                }
            });
        } else {
            // Reached on an empty map as well, so an empty map reports success at once without any
            // request.
            callback.success(session);
        }
    }

    /**
     * Saves the session record in storage.
     *
     * @param kycSession to store
     * @return whether the session was stored
     */
    public static boolean storeSession(KYCSession kycSession) {

        try {

            // The session JSON is parsed and serialized again before being encrypted, and the
            // string written is the result of that round trip.
            Map objMapJson = Utilities.parseJSON(kycSession.toJSON());

            String jsonStrRepresentation = Utilities.serializeJSON(objMapJson);

            // These are the plain UTF-8 bytes of the JSON; they are encrypted only in the next
            // step.
            byte[] encryptedData = jsonStrRepresentation.getBytes(StandardCharsets.UTF_8);

            // Encryption takes the session id as an input, matching the id listSessions passes to
            // decryptDataForSession, so a record only decrypts under its own session id.
            byte[] encryptedLocalStorageData = SessionDataCryptor.getEncryptedBytesForStorage(KYC.getInstance().getPCSDK(), kycSession.sessionId, encryptedData);

            PCSDKCore sdk = KYC.getInstance().getPCSDK();
            // The record is keyed by session id, so storing the same session again overwrites its
            // earlier record instead of adding one.
            PCObjectEditor e = sdk.createObjectEditor(kycSession.sessionId);
            e.setRawData(encryptedLocalStorageData);
            e.setPlaceName(PREFS_STORAGE_NAME);
            // Only a result code of 0 counts as stored; other codes and exceptions both give
            // false.
            return e.finishEditTask().getResultCode() == 0;

        } catch (Exception e) {
            Logger.e(TAG, "Failed to store session info", e);
            // Failures are logged and returned as false, and callers in this class only log that
            // value.
            return false;
        }
    }

    /**
     * Receives the PCUser that was imported and activated from the session's key.
     */
    public interface GetPCUserCallback extends ErrorCallback {
        void success(KYCSession session, PCUser pcUser);
    }

    /**
     * The result is a URL string for SBER_ID and ESIA and null for ASTRAL_PLATFORM and FNS.
     */
    public interface StartVerificationCallback extends ErrorCallback {
        void success(KYCSession session, Object result);
    }

    public interface VerifiersListCallback extends ErrorCallback {
        void success(KYCSession session, List<KYCSession.Verifier> verifiers);
    }

    public interface OCRResultsCallback extends ErrorCallback {
        void success(KYCSession session, Map<String, Object> ocrResults);
    }

    public interface StatusHistoryCallback extends ErrorCallback {
        void success(KYCSession session, KYCSessionHistoryItem[] items);
    }

    /**
     * Session callback that is also notified of upload progress
     */
    public interface UploadMediaCallback extends SessionCallback {
        /**
         * The total is the full size of the byte array being uploaded, so comparing it with the
         * uploaded amount gives the progress of the current file.
         */
        void onSomeDataUploaded(KYCSession.MediaSourceType type, long uploadedBytesAmount, long totalContentSize);
    }

    public interface SessionStatusCallback extends ErrorCallback {
        void success(KYCSession session, KYCSession.ExtendedSessionStatus status);
    }

    /**
     * Each success call hands back the session instance the caller passed in, possibly with a
     * refreshed challenge or updated fields.
     */
    public interface SessionCallback extends ErrorCallback {
        void success(KYCSession session);
    }

    /**
     * Every callback in this class extends this interface, so each operation reports failures
     * through the same error method with a KYCError.
     */
    public interface ErrorCallback {
        void error(KYCError error);
    }

}
