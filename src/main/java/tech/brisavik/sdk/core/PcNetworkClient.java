/*
 * Sends the SDK's API calls over HttpURLConnection on a worker thread and turns each reply into a
 * TaskResult that is delivered to a ResultListener on the main thread. sendRequest checks the
 * network and hands runRequest to TaskManager. runRequest calls performGet, which serves GET
 * requests through doGet and passes every other HTTP method to performPost. performPost builds the
 * JSON body, and doPost signs and sends it. A redirect reply makes runRequest call performGet once
 * more with redirect=true, so the location is used as given. In test mode nothing is sent: the
 * query string or JSON body is stored in the static testPayload instead.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * Abstract: getApiVersion(), getMinApiVersion() and getBaseUrl() are called throughout but are not
 * defined here. The API version decides URL building, the name of the auth header and the layout
 * of the body.
 */
abstract class PcNetworkClient implements ApiService {

    private static final String TAG = "PCNetwork";

    /**
     * Starting URL that runRequest and the test-mode path of sendRequest pass to performGet. For
     * signed methods the Utilities URL builders rebuild it on the first pass.
     */
    private final String baseUrl;
    /**
     * Used for the cache directory of binary downloads and for the network check. With a null
     * context, sendRequest returns without calling the listener.
     */
    private final Context context;

    /**
     * Static, so it is shared by every instance. In test mode it holds the last GET query string
     * built by doGet or the last JSON body built by performPost.
     */
    static String testPayload;
    /**
     * Static switch. When true, sendRequest runs the request synchronously, doGet and performPost
     * return null before any connection is opened, and no callbacks are made.
     */
    static boolean testMode = false;
    /**
     * Read again before every progress call, so it can be replaced or cleared while a download
     * runs. The local copy keeps it from turning null between the check and the call.
     */
    ProgressCallback progressListener;

    PcNetworkClient(String baseUrl, Context context) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * Streams a 200 response body into <cacheDir>/<transactionId>.tbd and returns that file; for
     * example, transactionId "T42" gives T42.tbd. A non-200 code or any other failure deletes the
     * partial file and returns null. An interruption also deletes it but rethrows, so performPost
     * can report cancellation instead of a failed download.
     */
    private File saveBinaryResponse(HttpURLConnection conn, int responseCode, String transactionId) throws IOException {
        File file = null;
        try {
            PcLogger.debug( TAG, " ---- getTransactionBinaryDataResponse");
            // A second download of the same transaction reuses this name, so the older file is
            // overwritten rather than kept alongside.
            file = new File(context.getCacheDir(), transactionId + ".tbd");
            // Creates new empty file or overrides existing one
            boolean fileCreated = file.createNewFile();
            PcLogger.debug( TAG, fileCreated ? "New file created" : "Overriding existing file");
            // The thrown Exception is caught by the generic handler below, so a file that cannot
            // be written ends as a null return rather than a thrown error.
            if (!file.setWritable(true)) {
                throw new Exception("Cannot write to file " + file.getAbsolutePath());
            }

            // 256 KiB per read, compared with the 4 KiB buffers used for in-memory bodies.
            int bufferSize = 1024 * 256;
            byte[] buffer = new byte[bufferSize];

            switch (responseCode) {
                case 200:
                    InputStream inputStream = conn.getInputStream();
                    int totalRead = 0;
                    ProgressCallback listener = progressListener;
                    if (listener != null) {
                        // The total comes from getContentLength(), which is -1 when the server
                        // sends no length, so listeners must cope with an unknown total.
                        listener.onProgressChanged(0, conn.getContentLength());
                    }

                    // append=false truncates any existing content, so a shorter new download
                    // leaves no leftover bytes from an earlier one.
                    try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                        // chunkNumber holds the byte count of the last read. The loop ends when
                        // read() returns -1 at end of stream, and only positive counts are written
                        // and added to the progress total.
                        for (int chunkNumber = 0; chunkNumber != -1; ) {

                            chunkNumber = inputStream.read(buffer);
                            if (chunkNumber != -1) {
                                totalRead += chunkNumber;
                                outputStream.write(buffer, 0, chunkNumber);
                                listener = progressListener;
                                if (listener != null) {
                                    listener.onProgressChanged(totalRead, conn.getContentLength());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The rethrow reaches the outer handlers, which delete the partly written
                        // file.
                        PcLogger.error(TAG, "Caught exception after read " + totalRead + " bytes", e);
                        throw e;
                    }

                    PcLogger.debug(TAG, "Successfully saved " + file.length() + " bytes of transaction binary data to " + file.getAbsolutePath());
                    break;

                default:
                    // Every code other than 200, including other 2xx codes, ends here. The generic
                    // handler below turns it into a null return.
                    throw new Exception("Response code is " + responseCode + "(" + conn.getResponseMessage() + "), transaction data will not be saved");
            }
        } catch (InterruptedIOException e) {
            PcLogger.error(TAG, "Downloading binary data was interrupted", e);
            if (file != null && file.exists()) {
                boolean deleted = file.delete();
                PcLogger.errorMessage(TAG, "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath()+") - deleting it: " + deleted);
            }
            throw e;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot save transaction binary data to file", e);
            if (file != null && file.exists()) {
                boolean deleted = file.delete();
                PcLogger.errorMessage(TAG, "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + deleted);
            }

            // A null file makes performPost report the METHOD_GET_BINARY_DATA_V3 call as
            // RequestFail with ApiError(10).
            file = null;
        }
        return file;
    }

    @SuppressLint("DefaultLocale")
    private String buildRequestBody(ApiRequest request, Bundle innerParams, DeviceInfo info, PCUser user) {
        try {
            JSONObject params = new JSONObject();
            bundleToJson(params, innerParams);

            // The event block is added only when all five hold: the method is signed, a user is
            // present, the API is above 1, UserFlags.hasMask2 is set on the user flags, and device
            // info exists.
            if (request.getMethod().isSigned() && user != null && getApiVersion() > 1 && UserFlags.hasMask2(user.flags) && info != null) {
                JSONObject deviceJson = info.getEventInfo(getEventId());
                // On API 2 device_info sits beside event at the top level of params; on API 3 and
                // above it goes inside the event object instead.
                if (UserFlags.hasMask4(user.flags)) {
                    if (getApiVersion() == 2) {
                        params.put("device_info", info.getDeviceInfo(user.flags, getApiVersion()));
                    } else { // Device Info moved inside of the Event object in V3
                        deviceJson.put("device_info", info.getDeviceInfo(user.flags, getApiVersion()));
                    }
                }
                params.put("event", deviceJson);
            }

            // For example, on API 2 this yields
            // {"$schema":"pc-request-schema-v2.json","request_version":2,"request_type":<stripped
            // path>,"request":{...}}.
            if (getApiVersion() <= 2) { //Add "header" for json only for v1 or v2
                JSONObject json = new JSONObject();
                json.put("$schema", String.format(Locale.US, "pc-request-schema-v%d.json", getApiVersion()));
                json.put("request_version", getApiVersion());
                json.put("request_type", ApiRequest.ApiMethod.stripSlashes(request.buildPath()));
                json.put("request", params);
                return Utilities.toUtf8(json.toString());
            } else {
                return Utilities.toUtf8(params.toString());
            }
        } catch (Exception e) {
            PcLogger.error(TAG, "Error while making json-body for request", e);
            return "{}";
        }
    }

    /**
     * Opens a connection without connecting, so callers can still add headers and write a body.
     * Headers are applied in order: fixed User-Agent and Accept-Language, then the caller's
     * Bundle, then the SDK-wide cache map. Because setRequestProperty replaces, a later source
     * wins on a name clash. A ProtocolException from setRequestMethod, as HttpURLConnection raises
     * for methods it does not accept, is rethrown to the caller.
     */
    static HttpURLConnection openConnection(String url, String method, Bundle header) throws IOException {
        // Case-sensitive prefix test; only URLs starting with "https" get the TLS 1.2 setup and
        // the HttpsURLConnection cast.
        boolean isSecure = url.startsWith("https");

        URL url2 = new URL(url);
        HttpURLConnection conn;
        if (isSecure) {
            Utilities.enableTls12();
            conn = (HttpsURLConnection) url2.openConnection();
        } else {
            conn = (HttpURLConnection) url2.openConnection();
        }
        try {
            conn.setRequestMethod(method);
        } catch (ProtocolException e) {
            try {
                // Only compared; the request method is left unchanged
                ApiService.HttpMethod.PATCH.name().equals(method);
            } catch (Exception ex) {
                PcLogger.error(TAG, "Caught exception trying to set request method", ex);
            }
            throw e;
        }
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        conn.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");

        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                conn.setRequestProperty(key, header.getString(key));
            }
        }

        // Every entry in the PayControlSdk cache map is sent as a request header on every request,
        // GET or otherwise.
        Map<String, String> cache = PayControlSdk.getInstance().cache;
        if (cache != null) {
            for (String key : cache.keySet()) {
                conn.setRequestProperty(key, cache.get(key));
            }
        }

        // Timeouts are in milliseconds: 10 s to connect and 20 s per read. Expiry surfaces as
        // SocketTimeoutException, which doGet and doPost map to code 504.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);

        return conn;
    }

    /**
     * Produces the auth code for a request body in two steps: hash the bytes with the user's
     * selected CryptoHelper, then pass the hash to PCUsersManager.makeRawRequest. If hashing
     * reports an error, that result is returned at once and the second step is skipped.
     */
    private CryptoHelper.HmacResult computeAuthCode(PCUser user, String json) {
        PcLogger.debug(TAG, "getReqAuthCode::json = " + json);
        // json.getBytes() uses the platform default charset, which is UTF-8 on Android. These
        // bytes must match the UTF-8 body that doPost writes for the code to cover what is sent.
        PcLogger.debug( TAG, "getReqAuthCode::hex = " + CodecUtils.toHex(json.getBytes()));

        CryptoHelper.HmacResult result = user.selectCryptoHelper().hashBytes(json.getBytes());

        if (result.error != null) {
            return result;
        }

        PcLogger.debug( TAG, "getReqAuthCode::sha = " + CodecUtils.toHex(result.data));
        result = PCUsersManager.makeRawRequest(user, result.data);
        PcLogger.info( TAG, "getReqAuthCode:: " + CodecUtils.toHex(result.data));

        return result;
    }

    /**
     * Despite its name, this is the entry for every HTTP method: only GET is handled here, and the
     * rest goes to performPost. For GET, the URL is request.buildPath() for unsigned methods.
     * Signed methods build it from urlTask on the first pass, and a redirect pass uses the given
     * URL unchanged. The result starts as RequestFail and is raised to RequestSuccess only by the
     * cases below.
     */
    private TaskResult performGet(String urlTask, ApiRequest request, HttpMethod httpMethod, Bundle params, DeviceInfo info, PCUser user, boolean redirect) {
        TaskResult result = new TaskResult();
        DownloadResult downloadResult = null;
        if (httpMethod == HttpMethod.GET) {
            try {
                if (!request.getMethod().isSigned()) {
                    urlTask = request.buildPath();
                } else if (!redirect) {
                    if (getApiVersion() >= 3) {
                        if (request.getMethod() == ApiRequest.ApiMethod.METHOD_GET_TEMPLATES_V3) {
                            urlTask = Utilities.buildUrl(urlTask, getBaseUrl() + "/remote", request, user);
                        } else {
                            urlTask = Utilities.buildUrlSimple(urlTask, request);
                        }
                    } else {
                        urlTask = Utilities.buildUrlPath(urlTask, getBaseUrl());
                    }
                }

                // Passes no extra headers. In test mode doGet returns null, which leaves the
                // result as RequestFail.
                downloadResult = doGet(urlTask, params, null);
            } catch (SocketTimeoutException e) {
                PcLogger.error(TAG, "Reached socket timeout", e);
                result.setStatus(TaskResult.Status.RequestFail);
                result.setData(new ApiError(2));
            } catch (InterruptedIOException e) {
                PcLogger.error(TAG, "Task was interrupted, returning a corresponding type of error", e);
                result.setStatus(TaskResult.Status.TaskCancelled);
                return result;
            } catch (Exception e) {
                PcLogger.error( TAG, "Error has occurred while GET request", e);
            }

            PcLogger.info( TAG, request.getMethod().name() + ": response = " + downloadResult + "; response code = " + (downloadResult == null ? 0 : downloadResult.getBytes()) + ", version = " + getApiVersion());
            result.setStatus(TaskResult.Status.RequestFail);
            if (downloadResult != null) {
                // The status value is compared with HTTP codes. A 405 counts as success but
                // carries no data and no code, so checkHealth then falls back to getApiVersion().
                if (downloadResult.getBytes() == 405) {
                    result.setStatus(TaskResult.Status.RequestSuccess);
                } else if (downloadResult.getBytes() == 504) {
                    result.setCode(downloadResult.getBytes());
                } else if (downloadResult.getBytes() == 200) {
                    switch (request.getMethod()) {
                        // For example, the body {"pc_api_version":5} gives RequestSuccess with
                        // code 5. A body that does not parse leaves RequestFail with no data.
                        case METHOD_HEALTH_CHECK:
                            try {
                                JSONObject jsonObject = new JSONObject(downloadResult.getCode());
                                int version = jsonObject.getInt("pc_api_version");
                                result.setStatus(TaskResult.Status.RequestSuccess);
                                result.setCode(version);
                            } catch (Exception ignored) {}

                            break;
                        case METHOD_GET_TEMPLATES_V3:
                            try {
                                JSONObject answer = Utilities.parseNestedJson(downloadResult.getCode(), "answer");
                                String authTemplate = answer.getString("auth_template");
                                result.setStatus(TaskResult.Status.RequestSuccess);
                                result.setData(authTemplate);
                            } catch (Exception ignored) {
                                // Parsed error data is attached only when getKey() is null;
                                // otherwise the failure carries no data.
                                if (downloadResult.getKey() == null) {
                                    result.setStatus(TaskResult.Status.RequestFail);
                                    result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(), downloadResult.getCode()));
                                }
                            }

                            break;

                        // Other 200 answers pass the raw body text through as the data.
                        default:
                            result.setData(downloadResult.getCode());
                            result.setStatus(TaskResult.Status.RequestSuccess);
                            break;
                    }
                }
                // Codes that match none of the branches, such as 500, return RequestFail with no
                // data.
                return result;
            }

            return result;
        } else {
            // For non-GET requests the event id of the device info is reset before performPost
            // builds the body that may carry the event block.
            if (info != null) {
                info.resetEventId();
            }

            if (!request.getMethod().isSigned()) {
                urlTask = request.buildPath();
            }
            // Signed methods keep the caller's URL. A null or empty URL fails with ApiError(4)
            // without any network access.
            if (urlTask == null || urlTask.isEmpty()) {
                result.setStatus(TaskResult.Status.RequestFail);
                result.setData(new ApiError(4));
                return result;
            }

            result = performPost(urlTask, request, httpMethod, params, info, user, redirect);
        }

        return result;
    }

    /**
     * Performs a GET with the Bundle turned into a query string appended to the URL. A timeout
     * while waiting for the status becomes 504, and readTextBody then returns a null body. Any
     * other exception becomes 400, and an interruption is rethrown so the task can be reported as
     * cancelled.
     */
    private DownloadResult doGet(String url, Bundle params, Bundle header) throws IOException {
        String getParameters = Utilities.bundleToQuery(params, false);
        if (testMode) {
            testPayload = getParameters;
            return null;
        }

        HttpURLConnection con = openConnection(url + getParameters, "GET", header);

        int responseCode;
        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException e) {
            PcLogger.error(TAG, "Reached socket timeout", e);
            responseCode = 504;
        } catch (InterruptedIOException e) {
            PcLogger.error( TAG, "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception", e);
            responseCode = 400;
        }


        PcLogger.info( TAG, "Sending 'GET' request to URL : " + url);
        // The second bundleToQuery call, with true, is used only for this log line; the request
        // itself uses the form built with false.
        PcLogger.debug( TAG, "Get parameters : " + Utilities.bundleToQuery(params, true));
        PcLogger.info( TAG, "Response Code : " + responseCode);
        PcLogger.info( TAG, "Response location : " + con.getHeaderField("location"));

        // The constructor gets the body text, the status code and the Location header, which is
        // null when absent.
        return new DownloadResult(readTextBody(con, responseCode), responseCode, con.getHeaderField("location"));
    }

    /**
     * Sends a body request in a fixed order: open, sign, set content headers, apply extra headers,
     * log, write the body, then read the status. The reply is read as a file, raw bytes or UTF-8
     * text, depending on Content-Type and URL. Headers must all be set before getOutputStream,
     * because the connection is established from that point on.
     */
    private DownloadResult doPost(String urlParameters, HttpMethod method, String postParams, PCUser user, Bundle header) throws IOException {
        HttpURLConnection conn = openConnection(urlParameters, method.name(), header);

        // performPost passes a user only on API 2 and above and only for authenticated methods, so
        // other requests go out unsigned.
        if (user != null && postParams != null) {// Add authentication code in header for post requests
            CryptoHelper.HmacResult result = computeAuthCode(user, postParams);

            PCError error = result.error;
            // A signing error is returned without sending anything; performPost turns it into
            // RequestFail with that error as data.
            if (error != null) {
                return new DownloadResult(error);
            }

            String hex = CodecUtils.toHex(result.data);
            // The hex auth code goes in PC-Authorization on API 3 and above and in Authorization
            // on API 1 and 2.
            String name = getApiVersion() >= 3 ? "PC-Authorization" : "Authorization";
            PcLogger.debug( TAG, "Set Authorization header: " + name + ": " + hex);

            PcLogger.debug(TAG,  "API Version is " + getApiVersion() + ", Set Authorization header: " + name + ": " + hex);
            conn.setRequestProperty(name, hex);
        }

        if (postParams != null && !postParams.isEmpty()) {
            // Only the first character is checked. "<..." is labelled application/xml and anything
            // else, such as "{...}", is labelled application/json, both with charset=utf-8.
            String contentType = postParams.charAt(0) == '<' ? "application/xml" : "application/json";
            conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
        }
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                conn.setRequestProperty(key, header.getString(key));
            }
        }

        // Runs before the body is written, while the connection is still unconnected and its
        // request headers can still be listed.
        logRequestHeaders(conn);

        // Send post request
        if (postParams != null && !postParams.isEmpty()) {
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(postParams);

            // Closing the writer flushes the UTF-8 text through to the data stream; the flush and
            // close that follow act on the same stream.
            writer.close();
            wr.flush();
            wr.close();
        }

        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (SocketTimeoutException e) {
            PcLogger.error(TAG, "Reached socket timeout", e);
            responseCode = 504;
        } catch (InterruptedIOException e) {
            PcLogger.error( TAG, "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception", e);
            // Unlike doGet, which uses 400, a POST that fails for another reason is reported as
            // 401, and the error body is then read as usual.
            responseCode = 401;
        }

        PcLogger.info( TAG, "Sending 'POST' with URL : " + urlParameters);
        PcLogger.debug( TAG, "Post parameters : " + postParams);
        PcLogger.verbose(TAG, "Request headers:");
        PcLogger.info( TAG, "Response Code : " + responseCode);
        PcLogger.info( TAG, "Response location : " + conn.getHeaderField("location"));

        String contentTypeHeader = conn.getHeaderField("Content-Type");
        PcLogger.info( TAG, "Response Content-Type : " + contentTypeHeader);
        PcLogger.info( TAG, "Response Content-length: " + conn.getHeaderField("Content-Length"));

        // The comparison is exact apart from letter case, so a Content-Type with parameters, such
        // as a charset, takes the text path below.
        if (contentTypeHeader != null && contentTypeHeader.equalsIgnoreCase("application/octet-stream")) {
            // Check if it was special request - downloading transaction binary data
            String pathTemplate = ApiRequest.ApiMethod.METHOD_GET_BINARY_DATA_V3.getPath();
            // A response is saved to a file only for the binary-data route. The URL must contain
            // the user's deviceId and end with the last path segment of
            // METHOD_GET_BINARY_DATA_V3; any other octet-stream answer is kept in memory.
            if (user != null && urlParameters.contains(user.deviceId) && urlParameters.endsWith(pathTemplate.substring(pathTemplate.lastIndexOf('/') + 1))) {
                PcLogger.debug(TAG, "Trying to save response in file as it seems that transaction binary data was requested");
                // The transaction id is the segment just before the last path segment. For
                // example, ".../x/T42/data" is cut to ".../x/T42", which gives "T42".
                String transactionId = urlParameters.substring(0, urlParameters.lastIndexOf('/'));
                transactionId = transactionId.substring(transactionId.lastIndexOf('/') + 1);
                PcLogger.debug(TAG, "Transaction id extracted from URL: " + transactionId);
                return new DownloadResult(saveBinaryResponse(conn, responseCode, transactionId), responseCode, conn.getHeaderField("location"));
            } else {
                // Other octet-stream replies are kept whole in memory as a byte array.
                return new DownloadResult(readBinaryBody(conn, responseCode), responseCode, conn.getHeaderField("location"));
            }
        }

        // For all other types of content we suppose that server always replies with UTF8 text
        return new DownloadResult(readTextBody(conn, responseCode), responseCode, conn.getHeaderField("location"));
    }

    /**
     * Logs each request header at verbose level. getRequestProperties throws IllegalStateException
     * once the connection is connected, which here only produces a warning. For a header with
     * several values, getRequestProperty returns just one of them.
     */
    private static void logRequestHeaders(URLConnection connection) {
        try {
            Map<String, List<String>> headers = connection.getRequestProperties();
            for (String name : headers.keySet()) {
                String value = connection.getRequestProperty(name);
                PcLogger.verbose(TAG, "    " + name + " = " + value);
            }
        } catch (Exception ex) {
            PcLogger.warn(TAG, "Failed to list request headers", ex);
        }
    }

    /**
     * Recursively copies a Bundle into a JSON object. Nested Bundles become objects; String, Long,
     * Integer and Boolean are copied as they are; String[] becomes an array of strings; and an
     * ArrayList becomes an array of objects parsed from its strings. Values of any other type are
     * skipped. An exception stops the copy and keeps whatever keys were already written.
     */
    private void bundleToJson(JSONObject params, Bundle bundle) {
        try {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    JSONObject jsonObject = new JSONObject();
                    bundleToJson(jsonObject, (Bundle) value);
                    params.put(key, jsonObject);
                } else if (value instanceof String) {
                    params.put(key, value);
                } else if (value instanceof Long) {
                    params.put(key, ((Long) value).longValue());
                } else if (value instanceof Integer) {
                    params.put(key, ((Integer) value).intValue());
                } else if (value instanceof Boolean) {
                    params.put(key, ((Boolean) value).booleanValue());
                } else if (value instanceof String[]) {
                    JSONArray jsonArray = new JSONArray();
                    for (String x : (String[]) value) {
                        jsonArray.put(x);
                    }
                    params.put(key, jsonArray);
                } else if (value instanceof ArrayList) {
                    JSONArray jsonArray = new JSONArray();
                    // Each element must be JSON object text. For example, "{\"a\":1}" becomes an
                    // object, while a non-object string throws and ends conversion of the
                    // remaining keys.
                    for (String s : (ArrayList<String>) value) {
                        jsonArray.put(new JSONObject(s));
                    }
                    params.put(key, jsonArray);
                }
            }
        } catch (Exception e) {
            PcLogger.error( TAG, "Error in conventing params from bundle to json", e);
        }
    }

    /**
     * Runs on the worker thread started by sendRequest. It follows at most one redirect, removes
     * the TaskManager entries for this thread, and then posts the result to the main thread.
     */
    private void runRequest(ApiRequest request, HttpMethod type, Bundle params, DeviceInfo info, PCUser userId, ResultListener listener) {
        TaskResult result = performGet(baseUrl, request, type, params, info, userId, false);

        PcLogger.info( TAG, "response type = " +  result.getStatus());
        if (result.getStatus() == TaskResult.Status.Redirect) {
            // The second call uses the redirect location as the URL, unchanged. If that reply is
            // also a redirect, the Redirect result is delivered as it is.
            result = performGet(result.getData().toString(), request, type, params, info, userId, true);
        }

        TaskManager.removeTasksById(Thread.currentThread().getId());
        // An effectively final copy is needed because result is reassigned above and the lambda
        // captures it.
        TaskResult finalResult = result;
        PayControlSdk.runOnMainThread(() -> deliverResult(listener, finalResult));
    }

    /**
     * Reads the whole body into memory. 2xx codes and 301, 302, 303, 307 and 308 are read from the
     * input stream, and every other code from the error stream.
     */
    private byte[] readBinaryBody(HttpURLConnection connection, int responseCode) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] data = new byte[4096];

        int nbytes;
        InputStream is;
        if (responseCode >= 200
                && (responseCode < 300 || responseCode == 301
                || responseCode == 302 || responseCode == 303
                || responseCode == 307 || responseCode == 308)) {
            is = connection.getInputStream();
        } else {
            is = connection.getErrorStream();
        }

        while((nbytes = is.read(data)) != -1) {
            buf.write(data, 0, nbytes);
        }
        return buf.toByteArray();
    }

    private String readTextBody(HttpURLConnection connection, int responseCode) throws IOException {
        // 504 is the code that doGet and doPost substitute for a timeout, so no stream is opened
        // and the body is null.
        if (responseCode == 504) {
            return null;
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] data = new byte[4096];

        int nbytes;
        InputStream is;
        if (responseCode >= 200
                && (responseCode < 300 || responseCode == 301
                || responseCode == 302 || responseCode == 303
                || responseCode == 307 || responseCode == 308)) {
            is = connection.getInputStream();
        } else {
            is = connection.getErrorStream();
        }

        while((nbytes = is.read(data)) != -1) {
            buf.write(data, 0, nbytes);
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return buf.toString("UTF-8");
    }

    /**
     * Builds the URL and body for non-GET requests, sends them through doPost and maps the reply.
     * A signing error fails with that error, and 404 fails with parsed error data from no body.
     * 2xx and the redirect codes are handled as a redirect or parsed per method, and every other
     * outcome fails with parsed error data. In test mode it returns null after storing the body.
     */
    private TaskResult performPost(String url, ApiRequest request, HttpMethod httpMethod, Bundle params, DeviceInfo info, PCUser user, boolean redirect) {
        TaskResult result = new TaskResult();

        Utilities.logParams(params);
        PcLogger.info( TAG, "request = " + request + ", values = " + Arrays.toString(request.getParams()));
        DownloadResult downloadResult = null;

        try {
            // Only signed methods have their URL rebuilt, and only on the first pass; a redirect
            // pass posts to the location as received.
            if (request.getMethod().isSigned()) {
                if (getApiVersion() <= 2) {
                    if (!redirect) {
                        url = Utilities.buildUrlPath(url, getBaseUrl());
                    }
                } else {
                    if (!redirect) {
                        // METHOD_KEY_UPDATE_V4 and METHOD_KEY_ACTIVATE_V6 are built under
                        // getBaseUrl() + "/remote", while the other signed methods use the base
                        // URL itself.
                        String prefix = request.getMethod() == ApiRequest.ApiMethod.METHOD_KEY_UPDATE_V4 || request.getMethod() == ApiRequest.ApiMethod.METHOD_KEY_ACTIVATE_V6 ? "/remote" : "";
                        url = Utilities.buildUrl(url, getBaseUrl() + prefix, request, user);
                    }
                }
            }

            // These extras are written into the caller's Bundle itself. On a redirect pass the
            // same keys are simply overwritten with fresh values.
            if (getApiVersion() >= 4 && request.getMethod().isAuthenticated() && user != null) {
                params.putLong("time_interval", user.getServerTime());
            }

            if (getApiVersion() >= 5 && request.getMethod().isAuthenticated() && user != null) {
                // key_index is sent only when the counter is non-zero, so a counter of 0 leaves
                // the key out entirely.
                if (user.counter != 0) {
                    params.putLong("key_index", user.counter);
                }

                if (user.isFingerprintEnabled()) {
                    params.putString("device_fingerprint", PCUsersManager.getDeviceFingerprint());
                }
            }

            // The null return is ignored by sendRequest's test path, which calls performGet
            // without using the result.
            if (testMode) {
                testPayload = buildRequestBody(request, params, info, user);
                PcLogger.warning( TAG, "Saved JSON params for testing: " + testPayload);
                return null;
            }

            String paramsBody = buildRequestBody(request, params, info, user);
            downloadResult = doPost(url, httpMethod, paramsBody, getApiVersion() >= 2 && request.getMethod().isAuthenticated() ? user : null, null);
        } catch (SocketTimeoutException e) {
            PcLogger.error(TAG, "Reached socket timeout", e);
            result.setStatus(TaskResult.Status.RequestFail);
            result.setData(new ApiError(2));
        } catch (InterruptedIOException e) {
            PcLogger.error(TAG, "Task was interrupted, returning a corresponding type of error", e);
            result.setStatus(TaskResult.Status.TaskCancelled);
            return result;
        } catch (Exception e) {
            PcLogger.error(TAG, "Error has occurred while POST request", e);
        }

        PcLogger.info(TAG, "Result response = " + downloadResult + ", response code = " + (downloadResult == null ? 0 : downloadResult.getBytes()) + ", version = " + getApiVersion());

        if (downloadResult != null && downloadResult.getError() != null) {
            result.setStatus(TaskResult.Status.RequestFail);
            result.setData(downloadResult.getError());
        } else if (downloadResult != null && downloadResult.getBytes() == 404){
            result.setStatus(TaskResult.Status.RequestFail);
            result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(),  null));
        } else if (downloadResult != null && downloadResult.getBytes() >= 200 && (downloadResult.getBytes() < 300 || downloadResult.getBytes() == 301 || downloadResult.getBytes() == 302 || downloadResult.getBytes() == 303 || downloadResult.getBytes() == 307 || downloadResult.getBytes() == 308)) {
            // A redirect with a Location value becomes a Redirect result whose data is that URL;
            // runRequest then follows it once. Without a Location value the redirect is reported
            // as a failure.
            if (downloadResult.getBytes() == 301 || downloadResult.getBytes() == 302 || downloadResult.getBytes() == 303 || downloadResult.getBytes() == 307 || downloadResult.getBytes() == 308) {
                PcLogger.info( TAG, "response json redirect");
                if (downloadResult.getTitle() != null && !downloadResult.getTitle().isEmpty()) {
                    result.setStatus(TaskResult.Status.Redirect);
                    result.setData(downloadResult.getTitle());
                } else {
                    String respons = downloadResult.getCode();
                    result.setStatus(TaskResult.Status.RequestFail);
                    result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(), respons));
                }

                return result;
            }

            String responseJson = downloadResult.getCode();
            PcLogger.info( TAG, "Response json result (" + (responseJson == null ? 0 : responseJson.length()) + " bytes) = " + responseJson);

            // Success is the default here; individual cases below downgrade it to RequestFail when
            // parsing yields nothing usable.
            result.setStatus(TaskResult.Status.RequestSuccess);
            try {
                // Parse response
                switch (request.getMethod()) {
                    case METHOD_GET_TEMPLATES_V3:
                        JSONObject answer = Utilities.parseNestedJson(responseJson, "answer");
                        String authTemplate = answer.getString("auth_template");
                        result.setData(authTemplate);
                        break;
                    case METHOD_GET_TRANSACTION_DATA:
                    case METHOD_GET_TRANSACTION_DATA_V3:
                        // A null parse result fails with parsed error data built from the status
                        // code and body.
                        Transaction transaction = TransactionsManager.parseTransaction(responseJson);
                        if (transaction == null) {
                            PcLogger.errorMessage( TAG, "Parsing of transaction data failed");
                            result.setStatus(TaskResult.Status.RequestFail);
                            result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(), downloadResult.getCode()));
                            return result;
                        }
                        // The parsed transaction is tagged with the requesting user's userId and
                        // publicId.
                        if (user != null) {
                            transaction.systemId = user.userId;
                            transaction.name = user.publicId;
                        }
                        result.setData(transaction);
                        break;

                    case METHOD_GET_OPERATIONS_V4:
                    case METHOD_GET_TRANSACTIONS:
                    case METHOD_GET_TRANSACTIONS_V3:
                    case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                        // An empty body, or a list key that is missing or null, gives an empty
                        // array rather than null.
                        String[] array = new String[0];
                        if (responseJson != null && !responseJson.isEmpty()) {
                            JSONObject list = Utilities.parseNestedJson(responseJson, "answer");
                            // METHOD_GET_OPERATIONS_V4 reads "operations_list"; the three
                            // transaction methods read "transaction_list".
                            String listName = request.getMethod() == ApiRequest.ApiMethod.METHOD_GET_OPERATIONS_V4 ? "operations_list" : "transaction_list";
                            if (list.has(listName) && !list.isNull(listName)) {
                                JSONArray jlist = list.getJSONArray(listName);

                                array = new String[jlist.length()];
                                for(int i = 0; i < jlist.length(); i++) {
                                    array[i] = jlist.getString(i);
                                    PcLogger.debug( TAG, array[i]);
                                }
                            }
                        }

                        result.setData(array);
                        break;
                    case METHOD_GET_BINARY_DATA_V3:
                        // A null file means saveBinaryResponse did not run or returned null, and
                        // it is reported as ApiError(10).
                        if (downloadResult.getFile() == null) {
                            result.setStatus(TaskResult.Status.RequestFail);
                            result.setData(new ApiError(10));
                        } else {
                            result.setFile(downloadResult.getFile());
                        }
                        break;
                    case METHOD_KEY_CREDENTIALS_AUTH_V6:
                    case METHOD_KEY_CREDENTIALS_SET_V6:
                    case METHOD_KEY_ACTIVATE_V6: {
                        JSONObject credentials = Utilities.parseNestedJson(responseJson, "answer", "credentials");
                        result.setData(credentials.getString("credential_value"));
                        break;
                    }
                    case METHOD_KEY_CREDENTIALS_GET_SALT_V6: {
                        JSONObject credentials = Utilities.parseNestedJson(responseJson, "answer", "credentials");
                        result.setData(credentials.getString("salt"));
                        break;
                    }
                    case METHOD_KEY_RENEW_RESPONSE_V4:
                    case METHOD_KEY_UPDATE_V4: {
                        JSONObject response = Utilities.parseNestedJson(responseJson, "answer", "key_updated");
                        // Backslashes are removed from key_json before it is imported as a user.
                        PCUser keyUpdatedUser = PCUsersManager.importUser(response.getString("key_json").replace("\\", ""));
                        result.setData(keyUpdatedUser);
                        break;
                    }
                    case METHOD_KEY_RENEW_CHALLENGE_V4:
                        JSONObject challengeJson = Utilities.parseNestedJson(responseJson, "answer", "renew_key_challenge");
                        ChallengeInfo info1 = new ChallengeInfo();
                        info1.parseFrom(challengeJson);
                        result.setData(info1);
                        break;

                    case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                        CertificateInfo info2 = CertificateInfo.parse(responseJson);
                        if (info2 != null) {
                            result.setData(info2);
                        } else {
                            PcLogger.errorMessage( TAG, "Cannot parse cert status from answer");
                            result.setStatus(TaskResult.Status.RequestFail);
                            result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(), downloadResult.getCode()));

                            return result;
                        }

                        break;
                    case METHOD_PROCESS_OPERATION_V4: {
                        JSONObject answer1 = Utilities.parseNestedJson(responseJson, "answer");
                        JSONArray operation_processed = answer1.getJSONArray("operation_processed");
                        result.setData(operation_processed);
                        break;
                    }

                    case METHOD_GET_OPERATION_DATA_V4: {
                        Operation operation = OperationsManager.parseOperation(responseJson);
                        if (operation == null) {
                            PcLogger.errorMessage( TAG, "Parsing of operation data failed");
                            result.setStatus(TaskResult.Status.RequestFail);
                            result.setData(new ApiError(9));
                            return result;
                        } else {
                            result.setData(operation);
                        }
                        break;
                    }
                    case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                        // The transaction id is read from the top level of the body, not from an
                        // "answer" object.
                        JSONObject transactionJson = Utilities.parseNestedJson(responseJson);
                        String transactionId = transactionJson.getString("transactionId");
                        result.setData(transactionId);
                        break;
                    case METHOD_GET_SCORING_SETTINGS:
                        ScoringSettings scoringSettings = ScoringSettings.parse(Utilities.parseNestedJson(responseJson, "answer", "scoring_settings"));
                        if (scoringSettings == null) {
                            PcLogger.errorMessage( TAG, "Parsing of scoring settings failed");
                            result.setStatus(TaskResult.Status.RequestFail);
                            result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(), downloadResult.getCode()));
                            return result;
                        } else {
                            result.setData(scoringSettings);
                        }
                        break;
                    case METHOD_GET_TRANSACTION_STATUS_V6: {
                        JSONObject ts = Utilities.parseNestedJson(responseJson, "answer", "transaction_status");
                        String status = ts.getString("status");
                        // decline_reason may be absent, in which case the second element of the
                        // Pair is null.
                        String reason = Utilities.getStringOrNull(ts, "decline_reason");
                        result.setData(new Pair<>(status, reason));
                        break;
                    }
                    case METHOD_GET_LICENSES_V7: {
                        List<License2> licenses = new ArrayList<>();
                        if (responseJson != null && !responseJson.isEmpty()) {
                            JSONObject answer1 = Utilities.parseNestedJson(responseJson, "answer");
                            if (answer1.has("mobile_licenses") && !answer1.isNull("mobile_licenses")) {
                                JSONArray jLicenses = answer1.getJSONArray("mobile_licenses");
                                for (int i = 0; i < jLicenses.length(); i++) {
                                    JSONObject jsonLic = jLicenses.getJSONObject(i);

                                    // Licenses for which fromEncryptedJson returns null are left
                                    // out of the list without failing the request.
                                    License2 license = LicenseJson.fromEncryptedJson(jsonLic);
                                    if (license != null) {
                                        licenses.add(license);
                                    }
                                }
                            }
                        }

                        result.setData(licenses);
                        break;
                    }
                    // Methods without a case return the raw body text as data.
                    default:
                        result.setData(responseJson);
                        break;
                }
            } catch (Exception e) {
                PcLogger.error( TAG, "Error parsing answer from server", e);
                result.setStatus(TaskResult.Status.RequestFail);
                if (downloadResult.getKey() == null) {
                    result.setData(Utilities.parseError(request.getMethod(), downloadResult.getBytes(), downloadResult.getCode()));
                } else {
                    result.setData(new ApiError(9));
                }
            }
        } else {
            String responseJson = (downloadResult != null ? downloadResult.getCode() : null);
            PcLogger.info( TAG, "response result fail = " + responseJson);
            result.setStatus(TaskResult.Status.RequestFail);
            // With no DownloadResult at all, for example after an exception, the error is parsed
            // as though the code were 404.
            int code = downloadResult == null ? 404 : downloadResult.getBytes();
            result.setData(Utilities.parseError(request.getMethod(), code, responseJson));
        }

        return result;
    }

    private static void deliverResult(ResultListener listener, TaskResult result) {
        listener.onResult(result);
    }

    /**
     * Registers the user with a PATCH request for METHOD_REGISTER; the session timer is passed as
     * the device info. The flags say what this registration set up: a PIN, a push token, or a
     * signature key pair generated now (generateRsa) or already held (hasRsa). The listener
     * updates the user and reports to the callback on the main thread.
     */
    protected void requestRegistration(PCUser user, Bundle params, boolean generatePin, boolean readToken, boolean generateRsa, boolean hasRsa, ActionCallback callback) {
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER), HttpMethod.PATCH, params, PayControlSdk.getInstance().sessionTimer, user, new ResultListener() {
            private static void notifyError(ActionCallback callback, TaskResult result) {
                callback.error((SdkError) result.getData());
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    // On cancellation the signature key pair is cleared only if it was generated
                    // for this registration and the user did not already have one.
                    if (generateRsa && !hasRsa) {
                        user.clearKeyPair(PCUser.KeyPairType.SIGNATURE);
                    }
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else {
                    if (result.getStatus() == TaskResult.Status.RequestFail) {
                        // On failure the signature key pair is cleared whenever generateRsa is
                        // set, even if hasRsa is true.
                        if (generateRsa) {
                            user.clearKeyPair(PCUser.KeyPairType.SIGNATURE);
                        }
                        PayControlSdk.runOnMainThread(() -> notifyError(callback, result));
                    } else {
                        // Marks the PIN as enabled both in the flags, through UserFlags.withMask1,
                        // and in the pinEnabled field.
                        if (generatePin) {
                            user.flags = UserFlags.withMask1(user.flags, true);
                            user.pinEnabled = true;
                        }

                        if (readToken) {
                            // The push token comes from the request's own push_address Bundle, not
                            // from the server reply. The device type is matched by label and falls
                            // back to Firebase when it is missing or unknown.
                            Bundle pushAddress = params.getBundle("push_address");
                            if (pushAddress != null) {
                                user.secondaryName = pushAddress.getString("device_push_id", null);
                                if (user.secondaryName != null) {
                                    String deviceType = pushAddress.getString("device_type", null);

                                    DeviceType proto = DeviceType.Firebase;
                                    if (deviceType != null) {
                                        for (DeviceType protect : DeviceType.values()) {
                                            if (protect.label.equals(deviceType)) {
                                                proto = protect;
                                                break;
                                            }
                                        }
                                    }

                                    user.protectionLayer = proto;
                                }
                            }
                        }

                        try {
                            // Reads the key "app_extra" inside the object found at
                            // answer.app_extra. A parse failure is only logged, and registration
                            // still reports success.
                            JSONObject answer = Utilities.parseNestedJson((String) result.getData(), "answer", "app_extra");
                            user.codeName = Utilities.getStringOrNull(answer, "app_extra");
                        } catch (Exception e) {
                            Log.e(PcNetworkClient.TAG, "Cannot parse result from server while register user", e);
                        }

                        // Will update user to save settings
                        if (user.email != null) {
                            // The user is saved through PCUsersManager only when email is set; in
                            // both branches the callback gets success.
                            PCUsersManager.updateUser(user);
                            PayControlSdk.runOnMainThread(callback::success);
                        } else {
                            PayControlSdk.runOnMainThread(callback::success);
                        }
                    }

                }
            }

            private static void notifyCreated(ActionCallback callback, PayTask task) {
                callback.onTaskCreated(task);
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> notifyCreated(callback, task));
            }
        });
    }

    /**
     * Callback pair for sendRequest; every call that reaches it is made on the main thread. When
     * there is no network, only onResult is called and no task is created.
     */
    interface ResultListener {
        void onResult(TaskResult result);

        void onTaskCreated(PayTask task);
    }

    /**
     * Entry point for every request. With a null context it does nothing, and in test mode it runs
     * synchronously on the calling thread without calling the listener. Without network it posts
     * RequestFail with ApiError(1). Otherwise it hands a worker thread running runRequest to
     * TaskManager and posts the created task to the listener.
     */
    public void sendRequest(ApiRequest request, HttpMethod type, Bundle params, DeviceInfo info, PCUser userId, ResultListener listener) {
        if (context == null)
            return;

        if (testMode) {
            PcLogger.warning(TAG, "SDK in test mode");
            performGet(baseUrl, request, type, params, info, userId, false);
            return;
        }

        if (!Utilities.isNetworkAvailable(context)) {
            TaskResult result = new TaskResult();
            result.setStatus(TaskResult.Status.RequestFail);
            result.setData(new ApiError(1));
            PayControlSdk.runOnMainThread(() -> dispatchResult(listener, result));
        } else {
            // The worker thread does all network I/O, so none of it runs on the main thread.
            Thread thread = new Thread(() -> { runRequest(request, type, params, info, userId, listener); });

            PayTask task = TaskManager.startTask(thread, TaskManager.toTaskType(request.getMethod()));
            PayControlSdk.runOnMainThread(() -> notifyTaskCreated(listener, task));
        }
    }

    private static void notifyTaskCreated(ResultListener listener, PayTask task) {
        listener.onTaskCreated(task);
    }

    private static void dispatchResult(ResultListener listener, TaskResult result) {
        listener.onResult(result);
    }

    /**
     * Layout of the event block: 3 and above use the snake_case keys of API 3.
     */
    int getEventId() {
        // The event layout follows the lowest API version returned by getMinApiVersion(), not the
        // current one.
        return getMinApiVersion();
    }

    @Override
    public void checkHealth(InteractionManager.VersionCallback callback) {
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_HEALTH_CHECK), HttpMethod.GET, new Bundle(), PayControlSdk.getInstance().sessionTimer, null, new ResultListener() {
            private static void notifyNoNetwork(InteractionManager.VersionCallback callback) {
                callback.error(new ApiError(1));
            }

            private static void notifyError(InteractionManager.VersionCallback callback, TaskResult result) {
                callback.error(result.getCode() == 504 ? new ApiError(1) : null);
            }

            private static void notifyServerError(InteractionManager.VersionCallback callback) {
                callback.error(new ApiError(3));
            }

            private void invokeCallback(InteractionManager.VersionCallback callback, TaskResult result) {
                // A success carrying no code, as with the 405 reply, reports the client's own
                // getApiVersion(). For example, a code of 5 reports 5.
                callback.onVersion(result.getCode() == 0 ? getApiVersion() : result.getCode());
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError && ((ApiError) result.getData()).getType() == 1) {
                        PayControlSdk.runOnMainThread(() -> notifyNoNetwork(callback));
                    } else if (result.getData() instanceof PCError) {
                        PayControlSdk.runOnMainThread(() -> notifyServerError(callback));
                    } else {
                        PayControlSdk.runOnMainThread(() -> notifyError(callback, result));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> invokeCallback(callback, result));
                }
            }

            private static void notifyCreated(InteractionManager.VersionCallback callback, PayTask task) {
                callback.onTaskCreated(task);
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> notifyCreated(callback, task));
            }
        });
    }

}
