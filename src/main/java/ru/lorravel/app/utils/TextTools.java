/*
 * Static helpers that turn SDK objects and raw strings into display text: timers, hex strings, SMS
 * codes, KYC status string resources, Markdown transaction previews, error messages, grouped codes
 * and dates. analyseDeepLink looks for the clue constants in an incoming link, cuts off the
 * ignored tail and URL-decodes the rest into a DeepLink. The transaction preview methods all
 * render Markdown through getTextWithMarkDown, which builds Markwon from the application instance,
 * so that instance must already exist. The only shared state is the constant fields.
 */
package ru.lorravel.app.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.DeepLink;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;

import io.noties.markwon.core.MarkwonTheme;

import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContentFormat;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

public class TextTools {

    /**
     * Each clue is searched for with indexOf in analyseDeepLink, in the order declared here; the
     * first one found decides the screen type, and the text after it is the encoded payload.
     */
    private static final String DEEP_LINK_PC_USER_CLUE = "://user_key?key_json=";
    private static final String DEEP_LINK_PC_TRANSACTION_CLUE = "://transaction?transaction_json=";
    private static final String DEEP_LINK_PC_LOGIN_CLUE = "://loq?login_json=";
    private static final String DEEP_LINK_KYC_CLUE = "://kyc?kyc_json=";
    private static final String DEEP_LINK_INSTANT_CONFIRMATION_CLUE = "://start_confirmation";

    /**
     * Marks where a trailing query part begins; analyseDeepLink drops it and everything after it
     * before decoding.
     */
    private static final String DEEP_LINK_IGNORE_PARAM = "&mt_click_id";

    private static final String TAG = "PCAPP [TextTools]";

    /**
     * Minutes are not wrapped into hours, so 125 gives "02:05" and 3725 gives "62:05".
     */
    public static String readableTime(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;
        String om = m >= 10 ? m+"" : "0"+m;
        String os = s >= 10 ? s+"" : "0"+s;
        return ""+om+":"+os;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so {0x1F, (byte)0xA0} gives
     * "1fa0"; null gives an empty string.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        if (bytes == null)
            return "";
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -96 into 160, so the shift below
            // indexes 0..15 and never goes negative.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Keeps only the digits of the message, so "Code: 12-34" gives "1234"; if no digits remain, or
     * the body is null or empty, the body is returned unchanged.
     */
    public static String parseCodeBySms(String body) {
        if(body==null || body.length()==0) return body;
        String code = body;
        try {
            code = body.trim().replaceAll("\\D+", "");
            if(code.length() > 0) return code;
        } catch (Exception ignored) { }
        return body;
    }

    /**
     * Maps the session's main status to a string resource id. Only VERIFYING_OCR_RESULTS consults
     * the extended status, to tell a failed, postponed or credentials-requested verifier apart. A
     * null, UNDEFINED or unlisted status yields the unknown label.
     */
    public static int getKYCSessionStatus(KYCSession session, KYCSession.ExtendedSessionStatus extendedSessionStatus) {
        KYCSession.SessionStatus mainStatus = session.getStatus();

        if (mainStatus == null || mainStatus == KYCSession.SessionStatus.UNDEFINED)
            return R.string.common_label_kyc_session_status_unknown;
        switch (mainStatus){
            case CREATED:
                return R.string.common_label_kyc_session_status_created;
            case READY_TO_CHECK:
            case ANALYSING:
            case ANALYSING_BIOMETRY:
            case BIOMETRY_ANALYSIS_SUCCESS:
            case OCR_IN_PROGRESS:
                return R.string.common_label_kyc_session_status_analysing;
            case OCR_SUCCESS:
                return R.string.common_label_kyc_session_status_ocr_success;
            case OCR_FAILED:
                return R.string.common_label_kyc_session_status_ocr_failed;
            case OCR_APPROVED_BY_USER:
                return R.string.common_label_kyc_session_status_ocr_approved;
            case OCR_REJECTED_BY_USER:
                return R.string.common_label_kyc_session_status_ocr_rejected;
            case REQUESTING_VERIFIER:
                return R.string.common_label_kyc_session_status_requesting_verifier;
            case VERIFYING_OCR_RESULTS:
                if(extendedSessionStatus != null && extendedSessionStatus.getVerifierStatus() != null){
                    if(extendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.VERIFICATION_FAILED){
                        return R.string.common_label_kyc_session_status_verifying_documents_auth_failed;
                    }else if(extendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.VERIFICATION_POSTPONED){
                        return R.string.common_label_kyc_session_status_verifying_documents_auth_postponed;
                    }else if(extendedSessionStatus.getVerifierStatus() == KYCSession.VerifierStatus.CREDS_REQUESTED){
                        return R.string.common_label_kyc_session_status_requesting_verifier;
                    }
                }
                // Reached when the extended status is null, has no verifier status, or has a
                // verifier status other than the three checked above.
                return R.string.common_label_kyc_session_status_verifying_documents;
            case VERIFICATION_SUCCESS:
                return R.string.common_label_kyc_session_status_waiting_for_approve;
            case VERIFICATION_FAILED:
                return R.string.common_label_kyc_session_status_verification_failed;
            case VERIFICATION_DECLINED_BY_USER:
                return R.string.common_label_kyc_session_status_session_declined;
            case WAITING_FOR_APPROVE:
                return R.string.common_label_kyc_session_status_waiting_for_approve;
            case APPROVED:
                return R.string.common_label_kyc_session_status_approved;
            case DECLINED:
                return R.string.common_label_kyc_session_status_declined;
            case ANALYSIS_FAILED:
            case BIOMETRY_ANALYSIS_FAILED:
                return R.string.common_label_kyc_session_status_analysis_failed;
            case PCKEY_READY:
                return R.string.common_label_kyc_session_status_pckey_ready;
            case PCKEY_RETRIEVING_FAILED:
                return R.string.common_label_kyc_session_status_pckey_retrieving_failed;
            case FINISHED:
                return R.string.common_label_kyc_session_status_finished;
        }

        return R.string.common_label_kyc_session_status_unknown;
    }

    /**
     * Renders Markdown with a transparent code background and no block margin. If anything throws,
     * including a null text reaching the matcher, the input is returned as is, so callers get
     * either rendered or raw text.
     */
    public static CharSequence getTextWithMarkDown(String text) {
        CharSequence formattedText = text;
        try {
            Markwon markwon = Markwon.builder(PayControlApplication.getInstance())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        builder.codeBackgroundColor(PayControlApplication.getInstance().getResources().getColor(R.color.colorTransparent));
                        builder.blockMargin(0);
                    }
                }).build();
            // strip image/link markup and HTML tags before rendering
            formattedText = markwon.toMarkdown(Pattern.compile("!?\\[[^\\]]*]\\([^)]*\\)|<[^>]*>").matcher(text).replaceAll(""));
        } catch (Exception ignore) {}

        return formattedText;
    }

    /**
     * The snippet is preferred over the payload, and each is paired with its own format field
     * (snippet data or data block). Returns null when both are null or empty.
     */
    public static CharSequence getTransactionPreview(Transaction transaction) {
        String text;
        ContentFormat contentFormat;
        if (transaction.getSnippet() != null && !transaction.getSnippet().isEmpty()) {
            text = transaction.getSnippet();
            contentFormat = transaction.getSnippetData();
            if(contentFormat == ContentFormat.markdown)
                return getTextWithMarkDown(text);
            else
                return text;
        } else if (transaction.getPayload() != null && !transaction.getPayload().isEmpty()) {
            text = transaction.getPayload();
            contentFormat = transaction.getDataBlock();
            if (contentFormat == ContentFormat.markdown)
                return getTextWithMarkDown(text);
            else
                return text;
        }
        return null;
    }

    public static void makeBestFitTransactionPreview(TextView textView, Transaction transaction) {
        String text;
        ContentFormat contentFormat;
        // Unlike getTransactionPreview, this falls back to the payload without checking it, so a
        // null or empty payload reaches the view as is.
        if (transaction.getSnippet() != null && !transaction.getSnippet().isEmpty()) {
            text = transaction.getSnippet();
            contentFormat = transaction.getSnippetData();
        } else {
            text = transaction.getPayload();
            contentFormat = transaction.getDataBlock();
        }
        // The shorter preview limits apply only when the transaction has data and is not a CSR.
        makeBestFitTransactionPreview(textView, text, contentFormat, transaction.hasData() && transaction.getKind() != Transaction.TransactionKind.CSR);
    }

    /**
     * Sets the text with a first line limit of 5 or 8. For Markdown only, it then replaces that
     * limit after layout with the number of lines that fit in 150 or 200 dp.
     */
    public static void makeBestFitTransactionPreview(TextView textView, String text, ContentFormat contentFormat, boolean isPreview) {
        if (contentFormat == ContentFormat.markdown)
            textView.setText(getTextWithMarkDown(text));
        else
            textView.setText(text);
        textView.setMaxLines(isPreview ? 5 : 8);
        if (contentFormat != ContentFormat.markdown)
            return;
        // Posted to the view so it runs after layout; before that the line count and line bounds
        // are not yet known.
        textView.post(()->{
            try {
                int totalLines = textView.getLineCount();
                // With no layout lines the earlier 5 or 8 limit stays in place.
                if (totalLines < 1)
                    return;
                int MAX_TEXT_HEIGHT = isPreview ? 150 : 200; // height in DP
                // Converted with the system display metrics. For example, with density 2.0 a
                // preview gets 300 px; line bottoms at 40, 80 up to 280 and then 320 stop the
                // count at 7, so the limit becomes 7 even though it started at 5.
                int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_TEXT_HEIGHT, Resources.getSystem().getDisplayMetrics());
                int totalVisibleLines = 0;
                for (int i = 0; i < totalLines; i++ ) {
                    Rect bounds = new Rect();
                    textView.getLineBounds(i, bounds);
                    if (bounds.bottom < maxHeight)
                        totalVisibleLines++;
                    else
                        break;
                }
                textView.setMaxLines(totalVisibleLines);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while calculating reasonable number of lines for transaction text", e);
            }
        });
    }

    /**
     * Rules 0 and 1 need 6 characters of any kind; rule 2 needs 8 with an ASCII uppercase and an
     * ASCII lowercase letter; rule 3 adds an ASCII digit. Any other rule number rejects every
     * password. A null password throws.
     */
    public static boolean isPasswordValid(String password, int rule) {
        if (rule == 0 || rule == 1) {
            // lowest restrictions: 6 symbols, any symbols
            return password.length() >= 6;
        } else if (rule == 2) {
            return
                password.length() >= 8
                && containsUppercase(password)
                && containsLowercase(password);
        } else if (rule == 3) {
            return
                password.length() >= 8
                && containsUppercase(password)
                && containsLowercase(password)
                && hasNumbers(password);
        } else {
            return false;
        }
    }

    /**
     * Returns the message of an ApiError, a PCError or any other non-null error as reported by the
     * error itself. Only a null error builds a PCError of type 7 to supply the text.
     */
    public static String getErrorText(SdkError error) {
        String errorText;
        if (error instanceof ApiError) {
            ApiError apiError = (ApiError) error;
            if (apiError.getMessage() != null && !apiError.getMessage().isEmpty()) {
                errorText = apiError.getMessage();
            } else if (apiError.getType() == 3) {
                if (apiError.getMessage() != null && !apiError.getMessage().isEmpty()) {
                    errorText = apiError.getMessage();
                } else {
                    errorText = apiError.getMessage();
                }
            } else {
                errorText = apiError.getMessage();
            }
        } else if (error instanceof PCError && error.getType() != 7) {
            errorText = error.getMessage();
        } else if (error != null) {
            errorText = error.getMessage();
        } else {
            errorText = new PCError(7).getMessage();
        }
        return errorText;
    }

    /**
     * Returns null for empty input, an unrecognised link or any exception while parsing or
     * decoding, so callers only have to check for null.
     */
    public static DeepLink analyseDeepLink(String str) {
        try {
            Log.i(TAG, "Analysing string as a deep link");
            if (str == null || str.isEmpty()) {
                Log.i(TAG, "This is not a deep link at all");
                return null;
            }
            PayControlSdk.ScreenType screenType = PayControlSdk.ScreenType.None;
            String encodedPart;
            int i = str.indexOf(DEEP_LINK_PC_USER_CLUE);
            // The test is i > 0, not i >= 0, so a clue must be preceded by at least one character,
            // such as a scheme; a string that starts with the clue is rejected.
            if (i > 0) {
                Log.i(TAG, "Seems like deep link contains a PCUser");
                screenType = PayControlSdk.ScreenType.PCUser;
                encodedPart = str.substring(i + DEEP_LINK_PC_USER_CLUE.length());
            } else {
                i = str.indexOf(DEEP_LINK_PC_TRANSACTION_CLUE);
                if (i > 0) {
                    Log.i(TAG, "Seems like deep link contains a PCTransaction");
                    screenType = PayControlSdk.ScreenType.PCTransaction;
                    encodedPart = str.substring(i + DEEP_LINK_PC_TRANSACTION_CLUE.length());
                } else {
                    i = str.indexOf(DEEP_LINK_PC_LOGIN_CLUE);
                    if (i > 0) {
                        Log.i(TAG, "Seems like deep link contains a PCLogin data");
                        screenType = PayControlSdk.ScreenType.PCLogin;
                        encodedPart = str.substring(i + DEEP_LINK_PC_LOGIN_CLUE.length());
                    } else {
                        i = str.indexOf(DEEP_LINK_KYC_CLUE);
                        if (i > 0) {
                            Log.i(TAG, "Seems like deep link contains a KYC session data");
                            screenType = PayControlSdk.ScreenType.PCeKYC;
                            encodedPart = str.substring(i + DEEP_LINK_KYC_CLUE.length());
                        } else {
                            i = str.indexOf(DEEP_LINK_INSTANT_CONFIRMATION_CLUE);
                            if (i > 0) {
                                Log.i(TAG, "Seems like deep link contains data for instant confirmation");
                                // The instant confirmation clue carries no payload: the kept text
                                // starts at the clue itself and the screen type stays None.
                                encodedPart = str.substring(i);
                            } else {
                                Log.i(TAG, "Seems like deep link contains an unknown object");
                                return null;
                            }
                        }
                    }
                }
            }

            // now strips tail containing ignored part
            i = encodedPart.indexOf(DEEP_LINK_IGNORE_PARAM);
            if (i > 0) {
                encodedPart = encodedPart.substring(0, i);
            }

            Log.i(TAG, "Extracted encoded data from deep link");

            String decodedPart;
            // Continuing the example, it contains "%3A", so URLDecoder yields {"a":1}. URLDecoder
            // also turns '+' into a space, while Uri.decode leaves '+' as is, which is why the two
            // forms are told apart.
            if (encodedPart.contains("%3A")) { // looks like former URL-encoding scheme was used
                Log.i(TAG, "Detected a former URL-encoding scheme");
                decodedPart = URLDecoder.decode(encodedPart, "UTF-8");
            } else {
                Log.i(TAG, "Detected a new RFC-3986 compatible URL-encoding scheme");
                decodedPart = Uri.decode(encodedPart);
            }

            return new DeepLink(screenType, decodedPart);
        } catch (Exception e) {
            Log.e(TAG, "Caught exception while analysing a deep link", e);
            return null;
        }
    }

    /**
     * The span covers the whole text with flags 0; a null text throws.
     */
    public static SpannableString colouredText(String text, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
        return spannable;
    }

    /**
     * String.matches must match the whole string, hence the surrounding wildcards; only ASCII
     * letters A to Z count.
     */
    private static boolean containsUppercase(String s) {
        return s.matches(".*[A-Z].*");
    }

    private static boolean containsLowercase(String s) {
        return s.matches(".*[a-z].*");
    }

    private static boolean hasNumbers(String s) {
        return s.matches(".*[0-9].*");
    }

    /**
     * Nine characters are split into three groups of three, "123456789" to "123 456 789". Up to
     * ten characters get one space in the middle, with the longer half second: "12345" gives "12
     * 345". Longer codes get a space every 4 characters and a line break instead at every 16th, so
     * 20 characters give four groups, a newline, then the last four.
     */
    public static String getCodeWithSpace(String code) {
        String formattedKey = "";
        if(code == null || code.length() == 0) return formattedKey;
        int space = 0;
        int half = 0;
        if (code.length() == 9) {
            return code.substring(0, 3) + " " + code.substring(3, 6) + " " + code.substring(6, 9);
        }
        if (code.length() <= 10)
            half = code.length() / 2;
        for (int i = 0; i < code.length(); i++) {
            if (code.length() <= 10) {
                if (space == half)
                    formattedKey += " ";
            } else {
                // The newline check comes first because every multiple of 16 is also a multiple of
                // 4.
                if (space % 16 == 0 && space > 0) {
                    formattedKey += "\n";
                } else if (space % 4 == 0 && space > 0) {
                    formattedKey += " ";
                }
            }
            formattedKey += code.charAt(i);
            space++;
        }
        return formattedKey;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formattedDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        boolean showTime = calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0;
        SimpleDateFormat simpleDateFormat;
        if (showTime)
            simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy, H:mm");
        else
            simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return simpleDateFormat.format(date);
    }

    /**
     * Returns the "app_callback_deeplink" value, or null when the key is absent, explicitly null
     * or the JSON cannot be parsed.
     */
    public static String tryExtractLink(String receivedAppExtra) {
        String resultLink = null;
        try {
            // Removing every backslash first lets escaped quotes such as \" parse as plain quotes,
            // but also removes any backslash inside values.
            String normalizedAppExtra = receivedAppExtra.replace("\\", "");
            JSONObject appExtraAsJson = new JSONObject(normalizedAppExtra);
            if (appExtraAsJson.has("app_callback_deeplink") && !appExtraAsJson.isNull("app_callback_deeplink")) {
                resultLink = appExtraAsJson.getString("app_callback_deeplink");
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot parse app_extra = " + receivedAppExtra, e);
        }
        return resultLink;
    }

    /**
     * For example, a name of {"user_title":"Main key"} gives "Main key", while "Main key" as plain
     * text is returned unchanged.
     */
    public static String name(PCUser user) {
        String userNameAsString = user.getName();
        try {
            // getName may hold plain text or a JSON object with "user_title". If parsing fails or
            // the key is absent, the raw value is returned. A null name is caught by the general
            // handler and returned as null.
            if(userNameAsString.trim().startsWith("{")) {
                JSONObject userNameJson = new JSONObject(userNameAsString);
                if(userNameJson.has("user_title") && !userNameJson.isNull("user_title")){
                    userNameAsString = userNameJson.getString("user_title");
                }
            }
        } catch (JSONException e) {
            // A name that starts with "{" but is not valid JSON is only logged at debug level and
            // returned unparsed.
            Log.d(TAG, userNameAsString+" is not in proper JSON format");
        } catch (Exception e) {
            Log.w(TAG, "Got exception trying to get user's name: ", e);
        }
        return userNameAsString;
    }
}
