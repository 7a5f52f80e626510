package com.ellefen.autorestphoenix.api.type;

/**
 * The character encoding of a text type.
 */
public final class TextEncoding
{
    private static final TextEncoding DEFAULT = new TextEncoding();

    private TextEncoding() {
    }

    /**
     * UTF-8, the encoding of JSON.
     */
    public static TextEncoding getDefault() {
        return DEFAULT;
    }
}
