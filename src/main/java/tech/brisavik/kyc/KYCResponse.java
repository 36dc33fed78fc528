/*
 * Gson mapping of every KYC server reply: a top-level answer holds a result with an error code and
 * message, plus payload fields for session creation, status, history, challenge, OCR, verifiers
 * and credentials. performRequest decodes both 2xx and 400/401 bodies into this type and passes it
 * to success only when answer and answer.result exist and error_code is 0; callers then read the
 * payload through the getters. Loosely typed parts such as pc_key, ocrResults and analyses_results
 * are Map<String, Object>, so Gson fills them with nested maps, lists, strings, booleans and
 * doubles, turning every JSON number into a Double.
 */
package tech.brisavik.kyc;

import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class KYCResponse {
    /**
     * Null when the reply has no answer key, which performRequest rejects as KYCError 9.
     */
    @SerializedName("answer")
    private Answer answer;

    Answer getAnswer() {
        return answer;
    }

    /**
     * One field per possible payload; any key missing from the JSON leaves its field null, so
     * callers must null-check the getter for the payload they expect.
     */
    static class Answer {
        @SerializedName("session_created")
        private SessionResponse sessionResponse;

        @SerializedName("result")
        private Result result;

        @SerializedName("pc_key")
        private Map<String, Object> pcKey;

        @SerializedName("esia_credentials")
        private EsiaCredentials esiaCredentials;

        @SerializedName("sber_credentials")
        private SberCredentials sberCredentials;

        /**
         * Decoded as a list of StatusHistoryItemResponse in the order the JSON array gives.
         */
        @SerializedName("status_history")
        private List<StatusHistoryItemResponse> statusHistoryItemsResponse;

        /**
         * ocrResults is camelCase, unlike its snake_case neighbours, and must match the server key
         * exactly.
         */
        @SerializedName("ocrResults")
        private Map<String, Object> ocrResults;

        @SerializedName("session_status")
        private StatusResponse statusResponse;

        @SerializedName("verifiers")
        private List<String> verifiers;

        /**
         * Plain strings here, while SessionResponse decodes its required_sources into
         * MediaSourceType values.
         */
        @SerializedName("required_sources")
        private List<String> requiredSourcesResponse;

        @SerializedName("challenge")
        private ChallengeResponse challengeResponse;

        SessionResponse getSessionResponse() {
            return sessionResponse;
        }

        Result getResult() {
            return result;
        }

        public Map<String, Object> getPcKey() {
            return pcKey;
        }

        public EsiaCredentials getEsiaCredentials() {
            return esiaCredentials;
        }

        public SberCredentials getSberCredentials() {
            return sberCredentials;
        }

        List<StatusHistoryItemResponse> getStatusHistoryItemsResponse() {
            return statusHistoryItemsResponse;
        }

        Map<String, Object> getOcrResults() {
            return ocrResults;
        }

        StatusResponse getStatusResponse() {
            return statusResponse;
        }

        List<String> getVerifiers() {
            return verifiers;
        }

        List<String> getRequiredSourcesResponse() {
            return requiredSourcesResponse;
        }

        ChallengeResponse getChallengeResponse() {
            return challengeResponse;
        }

        /**
         * Both fields come from answer.result; a missing error_code stays 0 and a missing
         * error_message stays null.
         */
        static class Result {
            @SerializedName("error_code")
            private int errorCode;

            @SerializedName("error_message")
            private String errorMessage;

            int getErrorCode() {
                return errorCode;
            }

            String getErrorMessage() {
                return errorMessage;
            }
        }
    }

    static class SessionResponse {
        @SerializedName("kyc_session_id")
        String sessionId;

        @SerializedName("analyser_type")
        String analyzerType;

        /**
         * Gson matches each string to a MediaSourceType constant by name or SerializedName and
         * puts null in the list for a string it cannot match.
         */
        @SerializedName("required_sources")
        List<KYCSession.MediaSourceType> requiredSources;

        String getSessionId() {
            return sessionId;
        }

        String getAnalyzerType() {
            return analyzerType;
        }

        List<KYCSession.MediaSourceType> getRequiredSources() {
            return requiredSources;
        }
    }

    /**
     * status and reason are raw ints and timestamp is kept as an unparsed string.
     */
    static class StatusHistoryItemResponse {
        @SerializedName("status")
        int status;

        @SerializedName("reason")
        int reason;

        @SerializedName("timestamp")
        String time;

        public int getReason() {
            return reason;
        }

        int getStatus() {
            return status;
        }

        String getTime() {
            return time;
        }
    }

    /**
     * Payload of the session_status key; its untyped maps hold Gson's default Object decoding.
     */
    static class StatusResponse {
        @SerializedName("status")
        private int status;

        @SerializedName("analyses_results")
        private Map<String, Object> analysesResults;

        @SerializedName("app_extra")
        private Map<String, Object> appExtra;

        @SerializedName("device_info")
        private Map<String, Object> deviceInfo;

        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("updated_at")
        private String updatedAt;

        @SerializedName("pc_system_id")
        private String pcSystemId;

        /**
         * Nested verifier object with its name and the verifier_status string.
         */
        @SerializedName("verifier")
        private VerifierStatus verifierStatus;

        Map<String, Object> getAnalysesResults() {
            return analysesResults;
        }

        Map<String, Object> getAppExtra() {
            return appExtra;
        }

        String getCreatedAt() {
            return createdAt;
        }

        Map<String, Object> getDeviceInfo() {
            return deviceInfo;
        }

        String getPcSystemId() {
            return pcSystemId;
        }

        int getStatus() {
            return status;
        }

        String getUpdatedAt() {
            return updatedAt;
        }

        VerifierStatus getVerifierStatus() {
            return verifierStatus;
        }

        static class VerifierStatus {
            @SerializedName("name")
            private String name;

            @SerializedName("verifier_status")
            private String status;

            String getName() {
                return name;
            }

            String getStatus() {
                return status;
            }
        }
    }

    /**
     * validity is read as an int, so a fractional JSON number fails decoding and a missing one
     * stays 0.
     */
    static class ChallengeResponse {
        @SerializedName("challenge")
        String challenge;

        @SerializedName("validity")
        int challengeValidity;

        String getChallenge() {
            return challenge;
        }

        int getChallengeValidity() {
            return challengeValidity;
        }
    }

    /**
     * Carries only the url from esia_credentials.
     */
    static class EsiaCredentials {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * Public, unlike the other payload classes, so its getters are reachable from outside
     * tech.brisavik.kyc; values are stored exactly as sent under the camelCase keys.
     */
    public static class SberCredentials {
        @SerializedName("codeChallenge")
        private String codeChallenge;

        @SerializedName("codeChallengeMethod")
        private String codeChallengeMethod;

        @SerializedName("redirectUrl")
        private String redirectUrl;

        @SerializedName("clientId")
        private String clientId;

        @SerializedName("nonce")
        private String nonce;

        @SerializedName("state")
        private String state;

        public String getCodeChallenge() {
            return codeChallenge;
        }

        public String getCodeChallengeMethod() {
            return codeChallengeMethod;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getClientId() {
            return clientId;
        }

        public String getNonce() {
            return nonce;
        }

        public String getState() {
            return state;
        }
    }
}
