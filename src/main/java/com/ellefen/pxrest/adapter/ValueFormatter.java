/*
 * Turns a single column value into text according to an integer column type code, either plain or
 * ready to embed in JSON. Null yields null, and a BigDecimal yields its plain digits whatever the
 * code. The date and time codes go through formatDate, which applies the caller's pattern or a
 * per-code default in a zone chosen from the value's offset. Binary codes become Base64, and
 * string codes are escaped and quoted only in JSON mode; other values, including the numeric
 * codes, are returned by toString without quotes.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.type.Base64Encoder;
import com.ellefen.autorestphoenix.api.type.BlobValue;
import com.ellefen.autorestphoenix.api.type.DateTimeUtil;
import com.ellefen.autorestphoenix.api.type.TimeValue;
import com.ellefen.autorestphoenix.api.type.TimestampValue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ValueFormatter {
    public static final String formatValue(int columnType, Object value, String dateTimeFormat, boolean jsonFormat) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString(); // Avoids exponents
        }
        switch (columnType) {
            case 91: {
                TimestampValue datetime = (TimestampValue) value;
                long millis = DateTimeUtil.timestampToMillis(datetime);
                // floorMod with a positive divisor is never negative, so this subtracts the
                // remainder and lands on a multiple of 86,400,000 ms: 90,000,000 becomes
                // 86,400,000 before the date-only pattern is applied.
                long extra = Math.floorMod(millis, 86400000L);
                return formatDate(millis + (extra < 0 ? extra : -extra), 0, dateTimeFormat == null ? "yyyy-MM-dd" : dateTimeFormat, jsonFormat);
            }
            case 92: {
                TimeValue timenz = (TimeValue) value;
                return formatDate(DateTimeUtil.timeToMillis(timenz), 0, dateTimeFormat == null ? "HH:mm:ss.SSS" : dateTimeFormat, jsonFormat);
            }
            case 93: {
                TimestampValue timestamp = (TimestampValue) value;
                return formatDate(DateTimeUtil.timestampToMillis(timestamp), 0, dateTimeFormat == null ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : dateTimeFormat, jsonFormat);
            }
            case 94: {
                TimeValue timetz = (TimeValue) value;
                // Only the two zoned cases pass the value's own offset; all other cases format in
                // CoreUtil.DEFAULT_TIME_ZONE.
                return formatDate(DateTimeUtil.timeToMillis(timetz), timetz.getZoneOffset(), dateTimeFormat == null ? "HH:mm:ss.SSSZ" : dateTimeFormat, jsonFormat);
            }
            case 95: {
                TimestampValue timestampz = (TimestampValue) value;
                return formatDate(DateTimeUtil.timestampToMillis(timestampz), timestampz.getZoneOffset(), dateTimeFormat == null ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : dateTimeFormat, jsonFormat);
            }
            case -6:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 16:
            case 25:
                return value.toString();
            case -11:
            case -4:
            case 30:
            case 60:
            case 61: {
                BlobValue blob = (BlobValue) value;
                char[] basesixtyfour = Base64Encoder.encode(blob.getBytes(), 0, null, 0, (int) blob.length());
                // Base64 output needs no escaping, so JSON mode only wraps it in double quotes.
                if (jsonFormat) {
                    char[] quoted = new char[basesixtyfour.length + 2];
                    quoted[0] = '"';
                    quoted[basesixtyfour.length + 1] = '"';
                    System.arraycopy(basesixtyfour, 0, quoted, 1, basesixtyfour.length);
                    basesixtyfour = quoted;
                }
                return new String(basesixtyfour);
            }
            case -10:
            case -9:
            case -8:
            case -1:
            case 1:
            case 12:
            case 40:
                if (jsonFormat) {
                    return quote((String) value);
                }
                return (String) value;
            default:
                return value.toString();
        }
    }

    private static String formatDate(long millis, int offset, String format, boolean jsonFormat) {
        // The special formats "#s" and "#ms", matched case-insensitively, return epoch seconds or
        // milliseconds unquoted even in JSON mode; seconds truncate toward zero, so 1,999 ms gives
        // "1".
        if ("#s".equals(format.toLowerCase())) {
            return Long.toString(millis / 1000);
        } else if ("#ms".equals(format.toLowerCase())) {
            return Long.toString(millis);
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        TimeZone timezone;
        if (offset == 0) {
            timezone = CoreUtil.DEFAULT_TIME_ZONE;
        } else {
            // Picks the first zone ID whose raw offset equals the given value; when there is no
            // such zone, or when the offset is 0, the default zone is used.
            String[] timezoneIDs = TimeZone.getAvailableIDs(offset);
            if (timezoneIDs.length == 0) {
                timezone = CoreUtil.DEFAULT_TIME_ZONE;
            } else {
                timezone = TimeZone.getTimeZone(timezoneIDs[0]);
            }
        }
        formatter.setTimeZone(timezone);
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(millis);
        String value = formatter.format(cal.getTime());
        if (jsonFormat) {
            return quote(value);
        }
        return value;
    }

    private static String quote(String value) {
        // quoteAsString escapes the text but adds no surrounding quotes, so they are added here:
        // a"b becomes "a\"b".
        char[] escaped = JsonStringEncoder.getInstance().quoteAsString(value);
        char[] quoted = new char[escaped.length + 2];
        quoted[0] = '"';
        quoted[escaped.length + 1] = '"';
        System.arraycopy(escaped, 0, quoted, 1, escaped.length);
        return new String(quoted);
    }
}
