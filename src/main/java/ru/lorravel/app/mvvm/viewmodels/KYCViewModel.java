/*
 * Runs an identity-verification (KYC) session through KYCManager: it creates or resumes a session,
 * collects photos and liveness videos, uploads them, shows OCR results and has the user choose a
 * verifier. Each step calls an asynchronous KYCManager method. Its success callback updates shared
 * fields (title, description, action text, action runnable, sources queue, upload map) and posts
 * one of the integer states, and the observing screen then reads the getters. mSourcesToTake works
 * as a queue that requestNextSource reads from its head; addSource, checkPicture and
 * processOZResult move confirmed files from it into mDataToUpload and then call requestNextSource
 * again. Once the queue is empty, sendDataForAnalysis uploads everything.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.kyc.KYCError;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.v5.utils.SdkError;

import sdk.liveness.session.LivenessSdk;

/**
 * View model for the KYC screen; the screen renders whatever mTitle, mDescription, mActionText and
 * mAction hold when a state is posted, and runs mAction from its primary button.
 */
@SuppressWarnings("FieldCanBeLocal")
public class KYCViewModel extends AbstractPayControlViewModel {

    /**
     * State codes passed to postState; each code tells the screen which getters are meaningful and
     * which UI to show next.
     */
    public static final int KYC_SESSION_CREATED = 1;
    public static final int READY_TO_TAKE_NEXT_SOURCE = 2;
    public static final int READY_TO_OPEN_OZ_ACTIVITY = 3;
    public static final int READY_TO_TAKE_PICTURE = 4;
    public static final int DATA_COLLECTED = 5;
    public static final int DATA_SENT = 6;
    public static final int OCR_RESULTS_LOADED = 7;
    public static final int READY_TO_RETRY_OCR = 8;
    public static final int READY_TO_CHOOSE_VERIFIER = 9;
    public static final int READY_TO_PROCEED_WITH_ESIA = 10;
    public static final int READY_TO_PROCEED_WITH_SBER_ID = 11;

    /**
     * Replaced by the session returned from every successful KYCManager callback, so later calls
     * always use the latest server-side copy.
     */
    private KYCSession mKYCSession;
    /**
     * True only when this instance created the session; it adds the confirmation screens before
     * and after sending, and it lets clearSession delete the session.
     */
    private boolean mSessionJustCreated;
    /**
     * Ordered queue of media still to capture; the head is the current step and is removed only
     * after its file is confirmed.
     */
    private ArrayList<KYCSession.MediaSourceType> mSourcesToTake;
    /**
     * Captured files keyed by source type, so retaking a source replaces its earlier file instead
     * of adding a second one.
     */
    private HashMap<KYCSession.MediaSourceType, File> mDataToUpload;
    /**
     * JSON text of the OCR map, read by the screen through getRawOCRResults after
     * OCR_RESULTS_LOADED.
     */
    private String mRawOCRResults;
    private String mTitle;
    private CharSequence mDescription;
    private String mActionText;
    /**
     * Primary button action, rebuilt at each step; for example, after session creation it starts
     * the queue, and at the last step it sends the data.
     */
    private Runnable mAction;
    private KYCSession.ExtendedSessionStatus mExtendedSessionStatus;
    /**
     * Source currently being captured; set to null when the queue empties, and checkPicture uses
     * it to find the photo file.
     */
    private KYCSession.MediaSourceType mNextSourceType;
    private List<KYCSession.Verifier> mVerifiers;
    /**
     * Set only for the ESIA verifier, from the string returned by startVerification.
     */
    private String mEsiaUrl;
    /**
     * Set only for the SBER_ID verifier, parsed from the string returned by startVerification.
     */
    private JSONObject mSberCredentials;

    /**
     * Returns false when the base initialisation fails, when there is no stored session and no
     * data_kyc_json_info extra, or when an exception is thrown; otherwise it returns true, even
     * though the new session arrives later in a callback.
     */
    @Override
    public boolean initialize(Intent intent) {
        if (super.initialize(intent)) {
            try {
                final KYCSession currentSession = SharedData.getInstance().getCurrentKYCSession();
                if (currentSession == null) {
                    i("No session exists, creating a new one");
                    // A new session can only be created from the JSON info passed in the intent;
                    // without it initialisation fails.
                    if (intent.hasExtra("data_kyc_json_info")) {
                        String info = intent.getStringExtra("data_kyc_json_info");
                        String token = null;
                        DeviceType deviceType = null;
                        // Push token priority is Edna, then Firebase, then HMS; if none is set,
                        // both token and device type are passed as null.
                        if (SharedData.getInstance().getEdnaPushToken() != null) {
                            token = SharedData.getInstance().getEdnaPushToken();
                            deviceType = DeviceType.Edna;
                        } else if (SharedData.getInstance().getFirebasePushToken() != null) {
                            token = SharedData.getInstance().getFirebasePushToken();
                            deviceType = DeviceType.Firebase;
                        } else if (SharedData.getInstance().getHMSPushToken() != null) {
                            token = SharedData.getInstance().getHMSPushToken();
                            deviceType = DeviceType.HMS;
                        }
                        // Progress is shown before the asynchronous call; the success callback
                        // clears it, and an error replaces it with the error screen.
                        postLiveProcessOrFinish(getString(R.string.kyc_message_creating_session), null);
                        KYCManager.startSession(info, token, deviceType, new KYCManager.SessionCallback() {
                            @Override
                            public void error(KYCError e) {
                                postExtendedError(new ExtendedInfo(R.string.kyc_title_online_registration_failed, e));
                            }

                            @Override
                            public void success(KYCSession session) {
                                // Marked before any state is posted so that requestNextSource and
                                // sendDataForAnalysis treat this as a fresh session.
                                mSessionJustCreated = true;
                                mKYCSession = session;
                                notifyLiveProcessFinished();
                                List<KYCSession.MediaSourceType> sources = mKYCSession.getRequiredSources();
                                // A session that asks for no media cannot proceed, so this is
                                // reported as a failure instead of showing an empty plan.
                                if (sources == null || sources.isEmpty()) {
                                    postExtendedError(new ExtendedInfo(R.string.kyc_title_online_registration_failed,
                                            R.string.kyc_error_no_sources_required));
                                } else {
                                    mSourcesToTake = new ArrayList<>();
                                    mDataToUpload = new HashMap<>();
                                    StringBuilder sb = new StringBuilder();
                                    // The order of these checks sets the capture order: liveness
                                    // videos, selfie, passport page 2, page 3, pages 2–3. Example:
                                    // required {PHOTO_PASSPORT_PAGE_2, VIDEO_LIVENESS_SMILE,
                                    // PHOTO_SELFIE} gives the queue [VIDEO_LIVENESS_SMILE,
                                    // PHOTO_SELFIE, PHOTO_PASSPORT_PAGE_2]. The two liveness types
                                    // share one plan line because one activity captures both.
                                    if (sources.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN) ||
                                            sources.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE)) {
                                        sb.append('1').append(". ").append(getString(R.string.kyc_label_action_oz_liveness)).append('\n');
                                        if (sources.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN)) {
                                            mSourcesToTake.add(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN);
                                        }
                                        if (sources.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE)) {
                                            mSourcesToTake.add(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE);
                                        }
                                    }
                                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_SELFIE)) {
                                        sb.append('1').append(". ").append(getString(R.string.kyc_label_action_selfie)).append('\n');
                                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_SELFIE);
                                    }
                                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_2)) {
                                        sb.append('1').append(". ").append(getString(R.string.kyc_label_action_passport_page_2)).append('\n');
                                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_2);
                                    }
                                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_3)) {
                                        sb.append('1').append(". ").append(getString(R.string.kyc_label_action_passport_page_3)).append('\n');
                                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_3);
                                    }
                                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3)) {
                                        sb.append('1').append(". ").append(getString(R.string.kyc_label_action_passport_pages_2_3)).append('\n');
                                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3);
                                    }
                                    mTitle = getString(R.string.kyc_title_intended_actions);
                                    // The plan is built as markdown-style text, so it is rendered
                                    // through TextTools rather than used as a plain string.
                                    mDescription = TextTools.getTextWithMarkDown(sb.toString());
                                    mActionText = getString(R.string.kyc_action_get_started);
                                    // The "get started" button opens the first queued source.
                                    mAction = () -> requestNextSource();
                                    postState(KYC_SESSION_CREATED);
                                }
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // A session already held in SharedData is resumed by checking its server
                    // status instead of collecting media again.
                    i("Continue working with existing session");
                    // Cleared so that a resumed session skips the confirmation screens and is
                    // never deleted by clearSession.
                    mSessionJustCreated = false;
                    mKYCSession = currentSession;
                    continueWorkWithExistingSession();
                    return true;
                }
            } catch (Exception e) {
                e("Caught exception while initialization", e);
                postFatalException(e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Fetches the session status and routes to the matching step; it is also the retry action for
     * postCommonError and showSessionStatus, so any failure ends up here again.
     */
    public void continueWorkWithExistingSession() {
        postLiveProcessOrFinish(getString(R.string.kyc_message_updating_data), null);
        KYCManager.getSessionStatus(mKYCSession, new KYCManager.SessionStatusCallback() {
            @Override
            public void error(KYCError e) {
                postCommonError(e);
            }

            @Override
            public void success(KYCSession session, KYCSession.ExtendedSessionStatus extendedSessionStatus) {
                // Detailed session info is logged only when analysis failed.
                if (session.getStatus() == KYCSession.SessionStatus.ANALYSIS_FAILED) {
                    PCSDKWrapper.getInstance().logDetailedKYCSessionInfo(session, extendedSessionStatus);
                }
                // Stored so that showSessionStatus and the verifier-failure text can describe the
                // verifier state later.
                mExtendedSessionStatus = extendedSessionStatus;
                mKYCSession = session;
                i("Processing status " + mKYCSession.getStatus());
                switch (mKYCSession.getStatus()) {
                    // OCR failure offers a retry that queues the passport pages again.
                    case OCR_FAILED:
                        postExtendedError(new ExtendedInfo()
                                .setTitle(getString(R.string.kyc_title_ocr_failed))
                                .setDescription(getString(R.string.kyc_message_ocr_failed))
                                .setActionText(getString(R.string.kyc_action_reload_documents))
                                .setAction(() -> getSourcesToRetryOCR())
                        );
                        break;
                    case OCR_SUCCESS:
                        // The progress shown at the start of this method stays up until
                        // loadOCRResults finishes, because that method posts none of its own.
                        loadOCRResults();
                        break;
                    case OCR_REJECTED_BY_USER:
                        getSourcesToRetryOCR();
                        break;
                    // Approved results and a pending verifier request both continue with the
                    // verifier list.
                    case OCR_APPROVED_BY_USER:
                    case REQUESTING_VERIFIER:
                        loadVerifiers();
                        break;
                    // While OCR results are being verified, the verifier sub-status decides the
                    // next step; a missing extended status or sub-status falls back to the plain
                    // status screen.
                    case VERIFYING_OCR_RESULTS:
                        if (mExtendedSessionStatus != null && mExtendedSessionStatus.getVerifierStatus() != null) {
                            switch (mExtendedSessionStatus.getVerifierStatus()) {
                                case CREDS_REQUESTED:
                                    loadVerifiers();
                                    break;
                                case VERIFICATION_FAILED:
                                case VERIFICATION_POSTPONED:
                                    // The status text can get one extra line naming the chosen
                                    // verifier; only ESIA, FNS and ASTRAL_PLATFORM have labels, so
                                    // for other verifiers such as SBER_ID the text stays
                                    // unchanged.
                                    String text = getString(TextTools.getKYCSessionStatus(mKYCSession, mExtendedSessionStatus));
                                    if (mExtendedSessionStatus.getVerifier() != null) {
                                        String verifierText = null;
                                        switch (mExtendedSessionStatus.getVerifier()) {
                                            case ESIA:
                                                verifierText = getString(R.string.kyc_label_verifier_esia);
                                                break;
                                            case FNS:
                                                verifierText = getString(R.string.kyc_label_verifier_fns);
                                                break;
                                            case ASTRAL_PLATFORM:
                                                verifierText = getString(R.string.kyc_label_verifier_smev);
                                                break;
                                        }
                                        if (verifierText != null) {
                                            text += "\n\n" + getString(R.string.kyc_label_chosen_verifier, verifierText);
                                        }
                                    }
                                    // Primary action starts a new verifier choice, and the
                                    // alternative closes the screen.
                                    postExtendedError(new ExtendedInfo()
                                            .setTitle(getString(R.string.kyc_title_verification_failed))
                                            .setDescription(text)
                                            .setAction(() -> loadVerifiers())
                                            .setActionText(getString(R.string.kyc_action_new_verification))
                                            .setAlternativeAction(() -> postAppEvent(AppEvent.ScreenFinished))
                                            .setAlternativeActionText(getString(R.string.common_action_close))
                                    );
                                    break;
                                default:
                                    showSessionStatus();
                                    break;
                            }
                        } else {
                            showSessionStatus();
                        }
                        break;
                    default:
                        showSessionStatus();
                }

            }
        });
    }

    /**
     * On success, posts OCR_RESULTS_LOADED and clears the progress indicator; the screen then
     * calls confirmOCRResults or declineOCRResults.
     */
    public void loadOCRResults() {
        KYCManager.getOCRResults(mKYCSession, new KYCManager.OCRResultsCallback() {
            @Override
            public void error(KYCError kycError) {
                postCommonError(kycError);
            }

            @Override
            public void success(KYCSession kycSession, Map<String, Object> map) {
                // The map is serialised with org.json; nested values are converted by JSONObject's
                // own wrapping rules.
                mRawOCRResults = new JSONObject(map).toString();
                d("Loaded OCR results: " + mRawOCRResults);
                notifyLiveProcessFinished();
                postState(OCR_RESULTS_LOADED);
            }
        });
    }

    /**
     * Approves the OCR results and goes straight to loading verifiers; loadVerifiers posts its own
     * progress message, which replaces this one.
     */
    public void confirmOCRResults() {
        postLiveProcessOrFinish(getString(R.string.kyc_message_confirming_ocr_results), null);
        KYCManager.approveOCRResults(mKYCSession, new KYCManager.SessionCallback() {
            @Override
            public void error(KYCError e) {
                postCommonError(e);
            }

            @Override
            public void success(KYCSession session) {
                mKYCSession = session;
                loadVerifiers();
            }
        });
    }

    /**
     * Declines the OCR results, then asks which sources must be captured again.
     */
    public void declineOCRResults() {
        postLiveProcessOrFinish(getString(R.string.kyc_message_declining_ocr_results), null);
        KYCManager.declineOCRResults(mKYCSession, new KYCManager.SessionCallback() {
            @Override
            public void error(KYCError e) {
                postCommonError(e);
            }

            @Override
            public void success(KYCSession session) {
                mKYCSession = session;
                getSourcesToRetryOCR();
            }
        });
    }

    /**
     * Progress is started only if none is running, so it does not restart when called from
     * declineOCRResults, which has already shown one.
     */
    public void getSourcesToRetryOCR() {
        if (!isLiveProcessInProgress()) {
            postLiveProcessOrFinish(getString(R.string.kyc_message_updating_data), null);
        }
        KYCManager.getRequiredSources(mKYCSession, new KYCManager.SessionCallback() {
            @Override
            public void error(KYCError e) {
                postCommonError(e);
            }

            @Override
            public void success(KYCSession session) {
                mKYCSession = session;
                notifyLiveProcessFinished();
                // After a rejection the session must require at least one source; an empty list
                // cannot be retried, so it is shown as an update failure.
                if (mKYCSession.getRequiredSources().size() == 0) {
                    postExtendedError(new ExtendedInfo(R.string.kyc_error_update_failed, R.string.kyc_error_no_sources_required));
                } else {
                    // The queue and upload map are reset. Only passport sources are queued again
                    // here, so required selfie or liveness entries are not captured on this path.
                    mSourcesToTake = new ArrayList<>();
                    mDataToUpload = new HashMap<>();
                    StringBuilder sb = new StringBuilder();
                    List<KYCSession.MediaSourceType> sources = mKYCSession.getRequiredSources();
                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_2)) {
                        sb.append(getString(R.string.kyc_label_action_retake_passport_page_2)).append('\n');
                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_2);
                    }
                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_3)) {
                        sb.append(getString(R.string.kyc_label_action_retake_passport_page_3)).append('\n');
                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGE_3);
                    }
                    if (sources.contains(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3)) {
                        sb.append(getString(R.string.kyc_label_action_retake_passport_pages_2_3)).append('\n');
                        mSourcesToTake.add(KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3);
                    }
                    mTitle = getString(R.string.kyc_title_required_actions);
                    // Plain text without numbering, unlike the markdown plan built for a new
                    // session.
                    mDescription = sb.toString();
                    mActionText = getString(R.string.common_action_next);
                    mAction = () -> requestNextSource();
                    postState(READY_TO_RETRY_OCR);
                }
            }
        });
    }

    /**
     * Reads the queue head without removing it; removal happens only after addSource or
     * checkPicture confirms a file, and those callers then call back here. Example: with
     * [PHOTO_SELFIE, PHOTO_PASSPORT_PAGE_2], selfie instructions are shown; after checkPicture
     * removes PHOTO_SELFIE, this call shows page 2.
     */
    private void requestNextSource() {
        if (mSourcesToTake != null && mSourcesToTake.size() > 0) {
            mNextSourceType = mSourcesToTake.get(0);
            switch (mNextSourceType) {
                case PHOTO_SELFIE:
                    mTitle = getString(R.string.kyc_title_action_selfie);
                    mDescription = getString(R.string.kyc_message_action_selfie);
                    mActionText = getString(R.string.common_action_next);
                    // Photo steps only show instructions; tapping the button posts
                    // READY_TO_TAKE_PICTURE so the screen can open the camera.
                    mAction = () -> postState(READY_TO_TAKE_PICTURE);
                    break;
                case PHOTO_PASSPORT_PAGE_2:
                    mTitle = getString(R.string.kyc_title_action_passport_page_2);
                    mDescription = getString(R.string.kyc_message_action_passport_page_2);
                    mActionText = getString(R.string.common_action_next);
                    mAction = () -> postState(READY_TO_TAKE_PICTURE);
                    break;
                case PHOTO_PASSPORT_PAGE_3:
                    mTitle = getString(R.string.kyc_title_action_passport_page_3);
                    mDescription = getString(R.string.kyc_message_action_passport_page_3);
                    mActionText = getString(R.string.common_action_next);
                    mAction = () -> postState(READY_TO_TAKE_PICTURE);
                    break;
                case PHOTO_PASSPORT_PAGES_2_3:
                    mTitle = getString(R.string.kyc_title_action_passport_pages_2_3);
                    mDescription = getString(R.string.kyc_message_action_passport_pages_2_3);
                    mActionText = getString(R.string.common_action_next);
                    mAction = () -> postState(READY_TO_TAKE_PICTURE);
                    break;
                case VIDEO_LIVENESS_SCAN:
                case VIDEO_LIVENESS_SMILE:
                    mTitle = getString(R.string.kyc_title_action_oz_liveness);
                    // Chooses the wording by whether one or both liveness videos are still queued,
                    // because a single liveness activity captures them together.
                    mDescription = mSourcesToTake.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN) &&
                            mSourcesToTake.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE) ?
                            getString(R.string.kyc_message_action_oz_scan_and_liveness) :
                            getString(R.string.kyc_message_action_oz_scan_or_liveness);
                    mActionText = getString(R.string.common_action_next);
                    mAction = () -> postState(READY_TO_OPEN_OZ_ACTIVITY);
                    break;
            }
            // Posted once for every source, after the switch has filled in the texts and action.
            postState(READY_TO_TAKE_NEXT_SOURCE);
        } else {
            // The queue is empty, so nothing is left to capture.
            mNextSourceType = null;
            // A new session waits for the user to confirm before sending; a resumed session (an
            // OCR retry) sends at once.
            if (mSessionJustCreated) {
                mTitle = getString(R.string.kyc_title_ready_for_analysis);
                mDescription = getString(R.string.kyc_message_ready_for_analysis);
                mActionText = getString(R.string.kyc_action_send_data);
                mAction = () -> sendDataForAnalysis();
                postState(DATA_COLLECTED);
            } else {
                sendDataForAnalysis();
            }
        }
    }

    /**
     * The number of verifiers decides the path: zero shows an error that retries this method,
     * exactly one is chosen automatically, and more than one posts READY_TO_CHOOSE_VERIFIER so the
     * screen can call chooseVerifier.
     */
    public void loadVerifiers() {
        postLiveProcessOrFinish(getString(R.string.kyc_message_loading_verifiers), null);
        KYCManager.getVerifiers(mKYCSession, new KYCManager.VerifiersListCallback() {
            @Override
            public void error(KYCError e) {
                postCommonError(e);
            }

            @Override
            public void success(KYCSession session, List<KYCSession.Verifier> verifiers) {
                i("Got verifiers: " + verifiers);
                mKYCSession = session;
                mVerifiers = verifiers;
                notifyLiveProcessFinished();
                switch (mVerifiers.size()) {
                    case 0:
                        ExtendedInfo info = new ExtendedInfo()
                                .setDescription(getString(R.string.kyc_error_no_verifiers))
                                .setAction(() -> loadVerifiers())
                                .setActionText(getString(R.string.common_action_try_again));
                        postExtendedError(info);
                        break;
                    case 1:
                        chooseVerifier(mVerifiers.get(0));
                        break;
                    default:
                        postState(READY_TO_CHOOSE_VERIFIER);
                        break;
                }
            }
        });
    }

    /**
     * How the response is handled depends on the verifier: for ESIA a string response is kept as a
     * URL, for SBER_ID a string response is parsed as JSON credentials, and any other case counts
     * as submitted. That includes ESIA or SBER_ID with a non-string response.
     */
    public void chooseVerifier(KYCSession.Verifier verifier) {
        postLiveProcessOrFinish(getString(R.string.common_label_kyc_session_status_verifying_documents), null);
        KYCManager.startVerification(mKYCSession, verifier, new KYCManager.StartVerificationCallback() {
            @Override
            public void error(KYCError e) {
                postCommonError(e);
            }

            @Override
            public void success(KYCSession session, Object response) {
                if (verifier == KYCSession.Verifier.ESIA && response instanceof String) {
                    mEsiaUrl = (String) response;
                    notifyLiveProcessFinished();
                    postState(READY_TO_PROCEED_WITH_ESIA);
                } else if (verifier == KYCSession.Verifier.SBER_ID && response instanceof String) {
                    try {
                        mSberCredentials = new JSONObject((String) response);
                        notifyLiveProcessFinished();
                        postState(READY_TO_PROCEED_WITH_SBER_ID);
                    } catch (JSONException e) {
                        notifyLiveProcessFinished();
                        postDispensableError(null, getString(R.string.kyc_error_parsing_sber_credentials));
                    }
                } else {
                    // Shows the "sent to verification" message for 1200 ms and then closes the
                    // screen.
                    notifyLiveProcessFinished(getString(R.string.kyc_message_documents_sent_to_verification),
                            1200, () -> postAppEvent(AppEvent.ScreenFinished));
                }
            }
        });
    }

    /**
     * Fetches the required sources again so that the check below uses the server's current list
     * instead of the one from session creation.
     */
    public void sendDataForAnalysis() {
        postLiveProcessOrFinish(getString(R.string.kyc_message_sending_data), null);
        KYCManager.getRequiredSources(mKYCSession, new KYCManager.SessionCallback() {
            @Override
            public void error(KYCError e) {
                // Upload errors use the dismissible channel, so the collected files stay in
                // mDataToUpload and sending can be tried again.
                notifyLiveProcessFinished();
                postDispensableError(e, getString(R.string.kyc_error_failed_to_send_data));
            }

            @Override
            public void success(KYCSession session) {
                mKYCSession = session;
                // Every required type must have a file; one missing type stops the upload.
                // Example: required {PHOTO_SELFIE, PHOTO_PASSPORT_PAGE_2} with only PHOTO_SELFIE
                // collected posts the error and returns.
                Set<KYCSession.MediaSourceType> filesTaken = mDataToUpload.keySet();
                for (KYCSession.MediaSourceType type : mKYCSession.getRequiredSources()) {
                    if (!filesTaken.contains(type)) {
                        postExtendedError(new ExtendedInfo(R.string.kyc_title_online_registration_failed, R.string.kyc_error_failed_to_collect_data));
                        return;
                    }
                }
                // The file list is taken before uploading so the files can be deleted once the
                // upload succeeds; files in the map that are not required are uploaded too.
                final ArrayList<File> files = new ArrayList<>();
                for (KYCSession.MediaSourceType type : mDataToUpload.keySet()) {
                    files.add(mDataToUpload.get(type));
                }
                KYCManager.uploadAllMedia(mKYCSession, mDataToUpload, new KYCManager.SessionCallback() {
                    @Override
                    public void error(KYCError e) {
                        notifyLiveProcessFinished();
                        postDispensableError(e, getString(R.string.kyc_error_failed_to_send_data));
                    }

                    @Override
                    public void success(KYCSession session) {
                        mKYCSession = session;
                        // Local copies are deleted only after a successful upload; each delete
                        // result is logged, not checked.
                        for (File f : files) {
                            if (f != null) {
                                i("Deleting file " + f.getAbsolutePath() + ": " + f.delete());
                            }
                        }
                        if (mSessionJustCreated) {
                            // Cleared so that a later clearSession does not delete a session that
                            // has already been submitted.
                            mSessionJustCreated = false;
                            // A new session shows "data sent" for 1000 ms and then an "analysis
                            // started" screen whose OK button closes it; a resumed session closes
                            // right after the message.
                            notifyLiveProcessFinished(getString(R.string.kyc_message_data_sent), 1000,
                                    () -> {
                                mTitle = getString(R.string.kyc_title_analysis_started);
                                mDescription = getString(R.string.kyc_message_analysis_started);
                                mAction = () -> postAppEvent(AppEvent.ScreenFinished);
                                mActionText = getString(R.string.common_action_ok);
                                postState(DATA_SENT);
                            });
                        } else {
                            notifyLiveProcessFinished(getString(R.string.kyc_message_data_sent), 1000,
                                    () -> postAppEvent(AppEvent.ScreenFinished));
                        }
                    }
                });
            }
        });
    }

    /**
     * The current status is shown through the extended-error screen, with a refresh action that
     * runs continueWorkWithExistingSession again and a close action.
     */
    private void showSessionStatus() {
        ExtendedInfo info = new ExtendedInfo()
                .setTitle(getString(R.string.kyc_title_current_status))
                .setDescription(getString(TextTools.getKYCSessionStatus(mKYCSession, mExtendedSessionStatus)))
                .setAction(() -> continueWorkWithExistingSession())
                .setActionText(getString(R.string.kyc_action_update_status))
                .setAlternativeAction(() -> postAppEvent(AppEvent.ScreenFinished))
                .setAlternativeActionText(getString(R.string.common_action_close));
        postExtendedError(info);
    }

    /**
     * The file must exist, but its size is not checked, unlike in checkPicture. On success the
     * type leaves the queue; moving to the next step is left to the caller.
     */
    public void addSource(KYCSession.MediaSourceType type, String accessPath) {
        i("Adding " + type + " accessible by path " + accessPath);
        File f = new File(accessPath);
        if (f.exists()) {
            mDataToUpload.put(type, f);
            mSourcesToTake.remove(type);
        } else {
            e("No file exists with path " + accessPath);
            // The error names the missing file as a video for the two liveness types and as a
            // photo for any other type.
            postDispensableError(null,
                    getString(R.string.kyc_error_saving_file,
                            type == KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN ||
                                    type == KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE ?
                                    getString(R.string.kyc_label_file_video) :
                                    getString(R.string.kyc_label_file_photo)));
        }
    }

    /**
     * Deletes only sessions this instance created, both on the server and in SharedData; a resumed
     * session is kept so it can be continued later.
     */
    public void clearSession() {
        ms("clearSession()");
        if (mSessionJustCreated) {
            KYCManager.deleteSession(mKYCSession);
            SharedData.getInstance().setCurrentKYCSession(null);
            mKYCSession = null;
        }
    }

    public String getActionText() {
        return mActionText;
    }

    /**
     * Returns the live queue itself, so changes the caller makes to it affect the queue; a new
     * empty list is returned only before any queue exists.
     */
    public ArrayList<KYCSession.MediaSourceType> getSourcesToTake() {
        return mSourcesToTake == null ? new ArrayList<>() : mSourcesToTake;
    }

    public String getRawOCRResults() {
        return mRawOCRResults;
    }

    public List<KYCSession.Verifier> getVerifiers() {
        return mVerifiers;
    }

    public KYCSession.MediaSourceType getNextSourceType() {
        return mNextSourceType;
    }

    public String getEsiaUrl() {
        return mEsiaUrl;
    }

    public JSONObject getSberCredentials() {
        return mSberCredentials;
    }

    public String getTitle() {
        return mTitle;
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    public Runnable getAction() {
        return mAction;
    }

    /**
     * Reads the liveness activity's result intent. For each liveness type still queued it counts
     * one as required and, when a path is present, one as taken; the queue advances only when the
     * two counts are equal. Example: SCAN and SMILE queued, only a smile video returned: required
     * is 2 and taken is 1, so an error is shown and the queue stays on the liveness step.
     */
    public void processOZResult(Intent data) {
        if (data == null) {
            postDispensableError(null, getString(R.string.kyc_error_action_oz_liveness));
        } else {
            int sourcesRequired = 0;
            int sourcesTaken = 0;
            // A null list is treated like a result with no videos, so every queued liveness type
            // then reports an error.
            List<app.liveness.capture.CaptureMedia> mediaList = LivenessSdk.INSTANCE.getMediaResults(data);
            i("OZ finished with result: " + LivenessSdk.INSTANCE.getErrorMessage(data));
            String pathToScan = null;
            String pathToSmileOrLiveness = null;
            if (mediaList != null) {
                for (app.liveness.capture.CaptureMedia media : mediaList) {
                    // Each media item is cast to a video item, because only video paths are used
                    // here.
                    String path = ((app.liveness.capture.CaptureMedia.VideoMedia) media).getVideoPath();
                    i("Media taken: " + media.getTag() + " (" + path + ')');
                    // Only the smile and scan tags are matched; other tags are ignored, and if a
                    // tag repeats, the last path wins.
                    if (media.getTag() == app.liveness.capture.MediaTag.VideoSelfieSmile) {
                        pathToSmileOrLiveness = path;
                    } else if (media.getTag() == app.liveness.capture.MediaTag.VideoSelfieScan) {
                        pathToScan = path;
                    }
                }
            }
            if (mSourcesToTake.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN)) {
                sourcesRequired++;
                if (pathToScan != null) {
                    addSource(KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN, pathToScan);
                    sourcesTaken++;
                } else {
                    postDispensableError(null, getString(R.string.kyc_error_action_oz_liveness));
                }
            }
            if (mSourcesToTake.contains(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE)) {
                sourcesRequired++;
                if (pathToSmileOrLiveness == null) {
                    postDispensableError(null, getString(R.string.kyc_error_action_oz_liveness));
                } else {
                    addSource(KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE, pathToSmileOrLiveness);
                    sourcesTaken++;
                }
            }
            // If no liveness type was queued, both counts are zero and the queue advances.
            if (sourcesTaken == sourcesRequired) {
                requestNextSource();
            }
        }
    }

    /**
     * Looks for the photo under the same cache path that getUniqueFileForSourceType creates,
     * cache/kyc/<type>_PC_KYC.jpg (for example PHOTO_SELFIE_PC_KYC.jpg). mNextSourceType must
     * already be set by requestNextSource.
     */
    public void checkPicture() {
        final File f = new File(new File(PayControlApplication.getInstance().getCacheDir(), "kyc"), mNextSourceType + "_PC_KYC.jpg");
        // An empty file means the camera wrote nothing, because getUniqueFileForSourceType creates
        // an empty file first; that counts as a failed capture.
        if (f.exists() && f.length() > 0) {
            mDataToUpload.put(mNextSourceType, f);
            mSourcesToTake.remove(mNextSourceType);
            requestNextSource();
        } else {
            postDispensableError(null,
                    getString(R.string.kyc_error_saving_file, getString(R.string.kyc_label_file_photo)));
        }
    }

    /**
     * Logs the error and shows it with a retry that re-reads the session status instead of
     * repeating the call that failed.
     */
    public void postCommonError(SdkError e) {
        e(e);
        postExtendedError(new ExtendedInfo()
                .setTitle(getString(R.string.kyc_error_update_failed))
                .setDescription(TextTools.getErrorText(e))
                .setAction(() -> continueWorkWithExistingSession())
                .setActionText(getString(R.string.common_action_try_again))
        );
    }

    /**
     * Gives the camera a fresh, empty target file for a source type, or returns null if the
     * directory or the file cannot be created.
     */
    public File getUniqueFileForSourceType(KYCSession.MediaSourceType sourceType) {
        File dir = new File(PayControlApplication.getInstance().getCacheDir(), "kyc");
        // Only the kyc folder is created; the application cache directory is expected to exist
        // already.
        if (!dir.exists() && !dir.mkdir()) {
            e("Cannot access KYC cache directory");
            return null;
        }
        File f = new File(dir, sourceType + "_PC_KYC.jpg");
        // Any earlier file is deleted so that a stale image cannot pass checkPicture's non-empty
        // check after a failed capture.
        if (f.exists()) {
            i("Deleting existing " + f.getAbsolutePath() + ": " + f.delete());
        }
        try {
            // The result of createNewFile is only logged; the file object is returned whether or
            // not a new file was created.
            i(f.getAbsolutePath() + " is created successfully: " + f.createNewFile());
            return f;
        } catch (IOException e) {
            e("Caught exception while trying to create " + f.getAbsolutePath(), e);
            return null;
        }
    }
}
