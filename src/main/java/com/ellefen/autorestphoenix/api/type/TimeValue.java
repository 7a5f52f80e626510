package com.ellefen.autorestphoenix.api.type;

/**
 * A TIME or TIME WITH TIME ZONE value: milliseconds since midnight, with the zone's offset in
 * milliseconds (0 without a zone).
 */
public class TimeValue
{
    final long millis;
    private final int zoneOffset;

    public TimeValue(long millis, int zoneOffset) {
        this.millis = millis;
        this.zoneOffset = zoneOffset;
    }

    public int getZoneOffset() {
        return zoneOffset;
    }
}
