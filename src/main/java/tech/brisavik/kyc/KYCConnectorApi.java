/*
 * Retrofit interface for the KYC service's HTTP endpoints, each returning a Call of KYCResponse
 * with paths resolved against the base URL Retrofit is built with. createSession posts a request
 * body. Most other calls put the session id into the URL path, while the four start_validation
 * endpoints send it as a session_id query parameter. Every method except createSession and
 * getChallenge also sends the args map as request headers.
 */
package tech.brisavik.kyc;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface KYCConnectorApi {
    @POST("create_session")
    Call<KYCResponse> createSession(@Body KYCRequest.SessionRequest sessionRequest);

    /**
     * The only endpoint marked Multipart and sending a Part list of files alongside the args map.
     */
    @Multipart
    @POST("{session_id}/upload_source")
    Call<KYCResponse> uploadSource(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args, @Part List<MultipartBody.Part> files);

    /**
     * Example: session id s1 requests s1/get_pckey, and each entry of args becomes one request
     * header.
     */
    @GET("{session_id}/get_pckey")
    Call<KYCResponse> getPCKey(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    /**
     * Retrofit rejects a null header map, and also a null key or value inside it.
     */
    @GET("{session_id}/get_session_status")
    Call<KYCResponse> getSessionStatus(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("{session_id}/get_status_history")
    Call<KYCResponse> getStatusHistory(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    /**
     * Example: session id s1 requests verifiers/esia/start_validation?session_id=s1 with args as
     * headers.
     */
    @GET("verifiers/esia/start_validation")
    Call<KYCResponse> startValidationViaESIA(@Query("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("verifiers/astral_platform/start_validation")
    Call<KYCResponse> startValidationViaKalugaAstral(@Query("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("verifiers/sberid/start_validation")
    Call<KYCResponse> startValidationViaSberID(@Query("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("verifiers/fns/start_validation")
    Call<KYCResponse> startValidationViaFNS(@Query("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("{session_id}/get_ocr_results")
    Call<KYCResponse> getOCRResults(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    /**
     * Both values fill path segments. Example: session s1 with decision accept posts to
     * s1/user_ocr_decision/accept with no body.
     */
    @POST("{session_id}/user_ocr_decision/{decision}")
    Call<KYCResponse> handleOCRResults(
            @Path("session_id") String session_id,
            @Path("decision") String decision,
            @HeaderMap HashMap<String, String> args);

    @GET("{session_id}/get_required_sources")
    Call<KYCResponse> getRequiredSources(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("{session_id}/verification_declined")
    Call<KYCResponse> declineSession(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    @GET("{session_id}/get_verifiers")
    Call<KYCResponse> getVerifiers(@Path("session_id") String session_id, @HeaderMap HashMap<String, String> args);

    /**
     * Unlike the other session calls, this one sends no header map, only the session id in the
     * path.
     */
    @GET("{session_id}/get_challenge")
    Call<KYCResponse> getChallenge(@Path("session_id") String session_id);
}
