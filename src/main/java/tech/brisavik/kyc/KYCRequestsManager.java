/*
 * Turns KYC operations into Retrofit calls on one shared client and sends every call through
 * performRequest. performRequest checks connectivity, enqueues the call and maps the HTTP outcome
 * onto a ResponseCallback. getInstance must run before any request method because it builds the
 * connector they all use; calling it again with another base URL or log flag rebuilds the client.
 * Replies, including 400 and 401 error bodies, are decoded into KYCResponse and reach success only
 * when answer.result.error_code is 0; every other outcome reaches callback.error as a KYCError.
 */
package tech.brisavik.kyc;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tech.brisavik.sdk.core.DeviceType;

class KYCRequestsManager {
    private static final String TAG = "KYCRequestsManager";

    /**
     * All three timeouts are milliseconds, since init passes TimeUnit.MILLISECONDS, so each is 20
     * seconds.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 20000;
    private static final int WRITE_TIMEOUT = 20000;

    private String baseUrl;
    /**
     * Null until the first getInstance; every request method dereferences it, so calling one
     * earlier throws NullPointerException.
     */
    private KYCConnectorApi connector = null;
    /**
     * Kept with baseUrl so init can tell whether the client must be rebuilt.
     */
    HttpLoggingInterceptor.Level logLevel;

    private KYCRequestsManager() {

    }

    private static KYCRequestsManager instance;

    public static KYCRequestsManager getInstance(String baseUrl, boolean logBody) {
        if (instance == null) {
            instance = new KYCRequestsManager();
        }
        // init runs on every call, so the last caller's URL and log setting apply to all holders
        // of the singleton; logBody true logs full bodies, false only headers.
        instance.init(baseUrl, (logBody) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.HEADERS);
        return instance;
    }

    private void init(String baseUrl, HttpLoggingInterceptor.Level level) {
        // The rebuild is skipped only when a connector exists and both URL and level match the
        // last build; e.g. getInstance(url, true) twice builds once, then getInstance(url, false)
        // builds a new client with HEADERS logging.
        if(connector != null && this.baseUrl != null && this.baseUrl.equals(baseUrl) &&
                this.logLevel != null && this.logLevel.equals(level)) {
            Logger.i(TAG, "Already initialized, skipping");
            return;
        }

        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(level);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

         this.baseUrl = baseUrl;
         this.logLevel = level;

         // Retrofit rejects a base URL whose path does not end in '/', throwing
         // IllegalArgumentException here.
         Retrofit retrofit = new Retrofit.Builder()
                 .baseUrl(baseUrl)
                 .client(client)
                 .addConverterFactory(GsonConverterFactory.create())
                 .build();

         connector = retrofit.create(KYCConnectorApi.class);
    }

    void createSession(
            KYCSession kycSession,
            String pushToken,
            DeviceType deviceType,
            String appId,
            String deviceInfo,
            ResponseCallback callback
    ) {
        KYCRequest.SessionRequest requestBody = new KYCRequest.SessionRequest();

        // push_address is sent only with a token; appId and deviceType are ignored without one.
        if(pushToken != null) {
            requestBody.pushData = new KYCRequest.SessionRequest.PushData();
            requestBody.pushData.pushToken = pushToken;
            // Only HMS maps to the label Huawei; any other DeviceType, including null, is sent as
            // Android.
            requestBody.pushData.deviceType = (deviceType == DeviceType.HMS) ? "Huawei" : "Android";
            requestBody.pushData.appId = appId;
        }

        if(deviceInfo != null) {
            // deviceInfo, like appExtra below, must be a JSON object string: malformed text makes
            // parseString throw JsonSyntaxException and a non-object such as "[1]" makes
            // getAsJsonObject throw IllegalStateException, both on the caller's thread before any
            // request exists.
            requestBody.deviceInfo = JsonParser.parseString(deviceInfo).getAsJsonObject();
        }

        requestBody.systemId = kycSession.getSystemId();
        // NO_WRAP keeps the encoded key on one line with no trailing newline inside the JSON
        // string.
        requestBody.publicKey = Base64.encodeToString(kycSession.getPublicKey(), Base64.NO_WRAP);

        final String appExtra = kycSession.appExtra;
        if (appExtra != null) {
            requestBody.appExtra = JsonParser.parseString(appExtra).getAsJsonObject();
        }

        performRequest(connector.createSession(requestBody), callback);
    }

    /**
     * This and the following one-line wrappers pass the session id, and mostly a header map, to
     * the matching connector endpoint and leave all result handling to performRequest.
     */
    void declineSession(
            String sessionId,
            HashMap<String, String> headers,
            ResponseCallback callback
    ) {
        performRequest(connector.declineSession(sessionId, headers), callback);
    }

    void getChallenge(String sessionId, ResponseCallback callback) {
        performRequest(connector.getChallenge(sessionId), callback);
    }

    void getOCRResults(String sessionId, HashMap<String, String> headers, ResponseCallback callback) {
        performRequest(connector.getOCRResults(sessionId, headers), callback);
    }

    void getPCUser(String sessionId, HashMap<String, String> headers, ResponseCallback callback) {
        performRequest(connector.getPCKey(sessionId, headers), callback);
    }

    void getRequiredSources(String sessionId, HashMap<String, String> headers, ResponseCallback callback) {
        performRequest(connector.getRequiredSources(sessionId, headers), callback);
    }

    void getSessionStatus(String sessionId, HashMap<String, String> headers, ResponseCallback callback) {
        performRequest(connector.getSessionStatus(sessionId, headers), callback);
    }

    void getStatusHistory(String sessionId, HashMap<String, String> headers, ResponseCallback callback) {
        performRequest(connector.getStatusHistory(sessionId, headers), callback);
    }

    void getVerifiers(String sessionId, HashMap<String, String> headers, ResponseCallback callback) {
        performRequest(connector.getVerifiers(sessionId, headers), callback);
    }

    void handleOCRResults(String sessionId, boolean accept, HashMap<String, String> headers, ResponseCallback callback) {
        // The boolean becomes the string approve or decline for the connector; e.g. accept false
        // sends decline.
        performRequest(connector.handleOCRResults(sessionId, accept ? "approve" : "decline", headers), callback);
    }

    void performRequest(Call<KYCResponse> call, ResponseCallback callback) {
        // The offline check runs before enqueue, so nothing is sent and the callback gets KYCError
        // 8 synchronously on the calling thread.
        if (!Utilities.isOnline()) {
            Logger.e(TAG, "No internet connection available");
            callback.error(new KYCError(8));
            return;
        }

        call.enqueue(new Callback<KYCResponse>() {
            @Override
            public void onResponse(Call<KYCResponse> call, Response<KYCResponse> response) {
                KYCResponse body;

                // Non-2xx codes fall into three groups: 404, 500, 503 and 504 fail at once with
                // KYCError 11 carrying the HTTP code; 400 and 401 have their error body decoded
                // and then checked like a normal reply; any other code fails with KYCError 9.
                if (!response.isSuccessful()) {
                    if (response.code() == 404 || response.code() == 500 || response.code() == 503 || response.code() == 504) {
                        callback.error(new KYCError(11, response.code(), null));
                        return;
                    }

                    if (response.code() == 400 || response.code() == 401) {
                        if (response.errorBody() == null) {
                            Logger.e(TAG, "Error body is null");
                            callback.error(new KYCError(9));
                            return;
                        }

                        try {
                            String rawResponse = response.errorBody().string();
                            Log.i(TAG, "Got raw response: " + rawResponse);

                            final Gson parser = new Gson();
                            // Gson returns null for an empty body string, which the null check
                            // below turns into KYCError 9.
                            body = parser.fromJson(rawResponse, KYCResponse.class);
                        } catch (IOException | JsonParseException e) {
                            Logger.e(TAG, "Cannot parse response", e);
                            callback.error(new KYCError(9));
                            return;
                        }
                    } else {
                        callback.error(new KYCError(9));
                        return;
                    }
                } else {
                    // Retrofit gives a null body for 204 and 205 replies, which the next check
                    // also catches.
                    body = response.body();
                }

                if (body == null) {
                    Logger.e(TAG, "Response body is null");
                    callback.error(new KYCError(9));
                    return;
                }

                // From here, 2xx and decoded 400/401 bodies share one path; e.g. a 401 body whose
                // result has error_code 17 ends as KYCError(12, 17, its message).
                KYCResponse.Answer answer = body.getAnswer();
                if (answer == null) {
                    Logger.e(TAG, "Cannot find 'answer' object");
                    callback.error(new KYCError(9));
                    return;
                }

                KYCResponse.Answer.Result result = answer.getResult();
                if (result == null) {
                    Logger.e(TAG, "Cannot find 'answer' -> 'result' object");
                    callback.error(new KYCError(9));
                    return;
                }

                // A missing error_code decodes to 0, so a result without it counts as success.
                if (result.getErrorCode() != 0) {
                    callback.error(new KYCError(12, result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                callback.success(body);
            }

            @Override
            public void onFailure(Call<KYCResponse> call, Throwable t) {
                // Retrofit routes transport failures, timeouts, cancellation and failures to
                // decode a 2xx body here, so these errors keep the throwable instead of a numeric
                // code.
                callback.error(new KYCError(t));
            }
        });
    }

    void startValidation(
            String sessionId,
            KYCSession.Verifier verifier,
            HashMap<String, String> headers,
            ResponseCallback callback
    ) {
        Call<KYCResponse> call;

        // Only FNS, ASTRAL_PLATFORM, ESIA and SBER_ID have endpoints; any other verifier fails
        // with KYCError 6 and sends nothing, and a null verifier throws NullPointerException from
        // the switch.
        switch (verifier) {
            case FNS:
                call = connector.startValidationViaFNS(sessionId, headers);
                break;
            case ASTRAL_PLATFORM:
                call = connector.startValidationViaKalugaAstral(sessionId, headers);
                break;
            case ESIA:
                call = connector.startValidationViaESIA(sessionId, headers);
                break;
            case SBER_ID:
                call = connector.startValidationViaSberID(sessionId, headers);
                break;
            default:
                callback.error(new KYCError(6));
                return;
        }

        performRequest(call, callback);
    }


    void uploadMedia(
            String sessionId,
            HashMap<String, String> headers,
            byte[] imageData,
            String fileName,
            ResponseCallback callback) {

        ArrayList<MultipartBody.Part> parts = new ArrayList<>();
        MultipartBody.Part part;
        // The listener forwards each progress value from the request body to callback.transferred,
        // so uploads report progress through the same callback that gets the result.
        RequestBody body = new FileUploadWithBufferRequestBody(imageData, fileName, new FileUploadWithBufferRequestBody.ProgressListener() {

            @Override
            public void transferred(long num) {
                callback.transferred(num);
            }
        });
        // The bytes go as a single multipart part under form field file, with fileName as its
        // filename.
        part = MultipartBody.Part.createFormData("file", fileName, body);
        parts.add(part);
        Call<KYCResponse> call = connector.uploadSource(sessionId, headers, parts);
        performRequest(call, callback);
    }

    /**
     * Extending ProgressListener makes every callback implement transferred, even for requests
     * with no upload; performRequest calls exactly one of success or error for each call it
     * handles.
     */
    interface ResponseCallback extends FileUploadWithBufferRequestBody.ProgressListener {
        void success(KYCResponse response);

        void error(KYCError error);
    }
}
