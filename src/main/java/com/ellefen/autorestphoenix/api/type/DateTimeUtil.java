/*
 * Returns the millis field that the value classes keep package-private; the zone offsets are not
 * applied.
 */
package com.ellefen.autorestphoenix.api.type;

/**
 * Static date and time helpers.
 */
public final class DateTimeUtil
{
    private DateTimeUtil() {
    }

    public static long timestampToMillis(TimestampValue value) {
        return value.millis;
    }

    public static long timeToMillis(TimeValue value) {
        return value.millis;
    }
}
