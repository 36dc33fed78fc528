package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;

import java.util.List;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ListCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PairCallback;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.StringCallback;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

/**
 * Network operations of the SDK, each answering through the callback or listener passed last.
 * ErrorCallbacks holds matching fallbacks that take an ApiService and only report ApiError(7).
 */
interface ApiService {
    void sendEvent(PCUser user, EventPayload eventPayload, ContextSuccessCallback contextSuccessCallback);

    void fetchLoginData(Login login, Login.DataCallback dataCallback);

    void declineTransaction(PCUser user, String token, DeclineInfo declinationResult, ContextSuccessCallback contextSuccessCallback);

    void requestRawText(PCUser user, String name, StringCallback stringCallback);

    void getSession(PCUser user, SessionCallback sessionCallback);

    int getApiVersion();

    void createUser(PCUser user, AuthHandler authHandler, UserErrorCallback userErrorCallback);

    void performAction(PCUser user, ActionCallback actionCallback);

    void observeStringArray(PCUser user, StringArrayListener stringArrayListener);

    void signTransaction(PCUser user, Transaction transaction, ProgressCallback progressCallback);

    void fetchWithSuccess(PCUser user, String template, String action, String partnerId, InteractionManager.SuccessCallback successCallback);

    void requestPair(PCUser user, String partnerId, PairCallback pairCallback);

    /**
     * Used by ErrorCallbacks.formatRequestName to build the request name; 2 gives
     * "jsonrequest_v2".
     */
    int getRequestVersion();

    void postText(PCUser user, String text, StringCallback stringCallback);

    void subscribeEvents(PCUser user, InteractionManager.EventCallback eventCallback);

    void fetchList(PCUser user, String action, ListResultCallback listResultCallback);

    void fetchStrings(PCUser user, StringCallback stringCallback);

    /**
     * callbackHolder and declinationResults are typed lists here, whereas
     * ErrorCallbacks.notifyOperationError takes raw Lists in the same positions.
     */
    void submitOperation(PCUser user, Operation operation, List<CallbackHolder> callbackHolder, List<DeclinationResult> declinationResults, AuthHandler authHandler, ResultCallback resultCallback);

    void uploadBytes(PCUser user, String path, ByteCallback byteCallback, AuthHandler authHandler, String mimeType, ContextSuccessCallback contextSuccessCallback);

    void fetchItems(PCUser user, ListCallback listCallback);

    void fetchStringArray(PCUser user, StringArrayCallback stringArrayCallback);

    void runTask(PCUser user, AuthHandler authHandler, TaskErrorCallback taskErrorCallback);

    void runAction(PCUser user, String url, String body, ActionCallback actionCallback);

    @SuppressLint("DefaultLocale")
    String getUserAgent();

    void fetchVersion(InteractionManager.VersionCallback versionCallback);

    void registerDevice(PCUser user, String url, DeviceType deviceType, KeyOperationListener keyOperationListener, ActionCallback actionCallback);

    void fetchModel(PCUser user, ModelCallback modelCallback);

    void fetchTyped(PCUser user, String code, TypedCallback typedCallback);

    void fetchStringData(PCUser user, String jsonBody, StringCallback stringCallback);

    void sendBytes(PCUser user, String src, ByteCallback byteCallback, String protocol, ContextSuccessCallback contextSuccessCallback);

    /**
     * Only GET, POST and PATCH are defined as HTTP verbs.
     */
    enum HttpMethod {
        GET,
        POST,
        PATCH
    }
}
