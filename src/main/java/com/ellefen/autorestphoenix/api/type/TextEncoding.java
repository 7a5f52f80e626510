package com.ellefen.autorestphoenix.api.type;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character encoding of a text type.
 */
public final class TextEncoding
{
    private static final TextEncoding DEFAULT = new TextEncoding(StandardCharsets.UTF_8);

    private final Charset charset;

    private TextEncoding(Charset charset) {
        this.charset = charset;
    }

    /**
     * UTF-8, the encoding of JSON.
     */
    public static TextEncoding getDefault() {
        return DEFAULT;
    }

    public Charset getCharset() {
        return charset;
    }
}
