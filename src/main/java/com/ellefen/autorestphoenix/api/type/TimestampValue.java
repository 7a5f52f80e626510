package com.ellefen.autorestphoenix.api.type;

/**
 * A DATE, TIMESTAMP or TIMESTAMP WITH TIME ZONE value. Without a zone the milliseconds hold the
 * local date and time as if in UTC; with one they are the instant, and the zone's offset is kept
 * with the value.
 */
public class TimestampValue
{
    final long millis;
    private final int zoneOffset;

    /**
     * @param zoneOffset the zone's offset from UTC in milliseconds, 0 without a zone
     */
    public TimestampValue(long millis, int zoneOffset) {
        this.millis = millis;
        this.zoneOffset = zoneOffset;
    }

    public int getZoneOffset() {
        return zoneOffset;
    }
}
