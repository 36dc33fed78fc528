package tech.brisavik.sdk.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the SDK reads them: HTTP Date headers and stored decimal milliseconds.
 */
final class DateParser {
    /**
     * An RFC 1123 HTTP date, such as "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    static Date parse(String httpDate) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(httpDate);
    }

    /**
     * A date stored as decimal milliseconds since the epoch; null when absent.
     */
    static Date parseDate(String millis) {
        return millis == null ? null : new Date(Long.parseLong(millis.trim()));
    }
}
