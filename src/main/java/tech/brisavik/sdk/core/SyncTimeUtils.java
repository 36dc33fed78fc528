/*
 * Collects static helpers for checking whether a user can sign, making random printable strings,
 * classifying incoming text as a PayControlSdk.ScreenType, and reading dates given as text or as
 * numeric seconds or milliseconds. Shared state is static. The three status codes steer the
 * line-based parsing in detectRequestType. The listener built in the static block logs time-sync
 * results and reads the corrected time from controller, which must be assigned before those
 * results arrive.
 */
package tech.brisavik.sdk.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

import tech.brisavik.sdk.core.PayControlSdk.ScreenType;

class SyncTimeUtils {
    private static final String TAG = "u";
    protected static int correctedCode = 202;
    protected static int alreadyCorrectCode = 201;
    protected static int connectivityErrorCode = 203;
    protected static int timeoutMillis = 15000;
    protected static int maxRetries = 8;
    protected static int retryCount = 6;
    protected static TimeCorrectionPrefs controller;
    protected static TimeSyncController.Listener syncListener;

    static {
        syncListener = new TimeSyncController.Listener() {
            @Override
            public void onSyncStarted() {
                PcLogger.info(TAG, "PCSyncTimeController onStarted fired");
            }

            @Override
            public void onSyncFinished(TimeSyncController.SyncResult result) {
                PcLogger.info(TAG, "PCSyncTimeController onDone fired");
                // Once the SDK instance is marked finished, results are dropped before any of them
                // touches controller.
                if (SyncTimeUtils.getSdk().finished) {
                    return;
                }
                switch (result) {
                    case TIME_CORRECTED:
                        PcLogger.info(TAG, "   PCSyncTimeController::onDone::TIME_CORRECTED::" + controller.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                        break;
                    case TIME_ALREADY_CORRECT:
                        PcLogger.info(TAG, "   PCSyncTimeController::onDone::TIME_ALREADY_CORRECT::" + controller.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                        break;
                    case CANCELLED_BY_USER:
                        PcLogger.info(TAG, "   PCSyncTimeController::onDone::CANCELLED_BY_USER");
                        break;
                    case ERROR_CONNECTIVITY_ISSUE:
                        PcLogger.info(TAG, "   PCSyncTimeController::onDone::ERROR_CONNECTIVITY_ISSUE::" + controller.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                        break;
                    default:
                        throw new IllegalArgumentException(String.valueOf(result));
                }
            }
        };
    }

    /**
     * The checks run in a fixed order and the first failure wins: a null user gives 11, one not
     * ready to sign gives 13, one whose created date is before today gives 1, and 0 means every
     * check passed.
     */
    protected static int checkStatus(PCUser user) {
        if (user == null) {
            return 11;
        }
        if (!user.isReadyToSign()) {
            return 13;
        }
        if (!isDateNotPast(user.getCreatedDate())) {
            return 1;
        }
        return 0;
    }

    /**
     * Fills batches of 4 × length random bytes and keeps those in the range 33..126. Java bytes
     * are signed, so about 94 of 256 values qualify, and the do-while draws another batch only
     * when one falls short. A length of 0 returns an empty string.
     */
    protected static String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        int cycles = 0;
        do {
            byte[] bytes = new byte[length * 4];
            new Random().nextBytes(bytes);
            for (int index = 0; index < bytes.length; index++) {
                byte value = bytes[index];
                // Keep only printable ASCII characters
                if (value >= 33 && value <= 126) {
                    sb.append((char) value);
                    if (sb.length() == length) {
                        break;
                    }
                }
            }
            cycles++;
        } while (sb.length() < length);
        PcLogger.debug(TAG, "Generated string " + sb.toString() + " by " + cycles + " cycles");
        return sb.toString();
    }

    protected static PayControlSdk.ScreenType detectRequestType(String str) {
        PayControlSdk.ScreenType screenType = ScreenType.None;
        if (str == null || str.isEmpty()) {
            return screenType;
        }
        // Set only when the text parsed as JSON, so a JSON object with none of the keys stays None
        // and skips the line-based fallback.
        boolean parsed = false;
        try {
            JSONObject json = new JSONObject(str);
            // Keys are tested in this order and the first one present decides, so a payload
            // holding both auth_template and user_id is classed as PCRestoreRequisites.
            if (json.has("auth_template")) {
                screenType = ScreenType.PCRestoreRequisites;
            } else if (json.has("transaction_data")) {
                screenType = ScreenType.PCTransaction;
            } else if (json.has("transaction_id")) {
                screenType = ScreenType.PCTransaction;
            } else if (json.has("user_id")) {
                screenType = ScreenType.PCUser;
            } else if (json.has("type") && json.getString("type").equals("login")) {
                screenType = ScreenType.PCLogin;
            } else if (json.has("pc-kyc-connector-url")) {
                screenType = ScreenType.PCeKYC;
            }
            parsed = true;
        } catch (Exception e) {
        }
        // Not JSON: fall back to the line-based format with a numeric code on the first line
        if (!parsed) {
            String[] split = str.split("\\n");
            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].replaceAll("\\r", "");
            }
            if (split.length > 0 && split[0].length() == 3 && split[0].equals(String.valueOf(connectivityErrorCode))) {
                return ScreenType.PCTransaction;
            }
            // For example, six lines whose first line is 202 give PCUser, while five or ten lines
            // with the same first line fall through to None.
            if (split.length >= 6 && split.length <= 9 && split[0].length() == 3 && (split[0].equals(String.valueOf(alreadyCorrectCode)) || split[0].equals(String.valueOf(correctedCode)))) {
                return ScreenType.PCUser;
            }
        }
        return screenType;
    }

    /**
     * Compares Calendar.YEAR (field 1) and DAY_OF_YEAR (field 6) in the default time zone and
     * ignores the time of day, so any moment today counts as not past. date must be non-null.
     */
    protected static boolean isDateNotPast(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar checked = Calendar.getInstance();
        long time = date.getTime();
        // A value of at most 10 digits is taken as seconds and scaled to milliseconds; a 13-digit
        // millisecond value is used as it is.
        if (String.valueOf(time).length() <= 10) {
            time *= 1000;
        }
        checked.setTimeInMillis(time);
        int year = checked.get(1);
        int currentYear = today.get(1);
        int dayOfYear = checked.get(6);
        int currentDayOfYear = today.get(6);
        if (year > currentYear) {
            return true;
        }
        return year == currentYear && dayOfYear >= currentDayOfYear;
    }

    /**
     * Tries dd.MM.yyyy, then yyyy-MM-dd on at most the first 10 characters, then a plain number,
     * read as seconds when the text is at most 10 characters long. str must be non-null, because
     * the substring call sits outside any try.
     */
    protected static Date parseDate(String str) {
        Date date = null;
        try {
            date = new SimpleDateFormat("dd.MM.yyyy").parse(str);
        } catch (Exception ignored) {
        }
        if (date == null) {
            String datePart = str.substring(0, Math.min(str.length(), 10));
            try {
                date = new SimpleDateFormat("yyyy-MM-dd").parse(datePart);
            } catch (Exception ignored) {
            }
        }
        if (date == null) {
            long value = Utilities.parseLongFromString(str);
            date = new Date();
            if (str.length() <= 10) {
                value *= 1000;
            }
            date.setTime(value);
        }
        return date;
    }

    private static PayControlSdk getSdk() {
        return PayControlSdk.getInstance();
    }
}
