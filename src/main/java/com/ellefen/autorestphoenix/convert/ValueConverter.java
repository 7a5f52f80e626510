package com.ellefen.autorestphoenix.convert;

import com.ellefen.autorestphoenix.api.type.DataType;

/**
 * Converts values between the SQL side and the text a request carries.
 */
public class ValueConverter
{
    private static final ValueConverter INSTANCE = new ValueConverter();

    public static ValueConverter getInstance() {
        return INSTANCE;
    }

    /**
     * The value as request text: ISO dates and times, plain numbers, true/false, base64 bytes.
     */
    public String toText(Object value, DataType type) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The value converted to the Java class of the type.
     */
    public Object convert(Object value, DataType type) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
