package com.ellefen.autorestphoenix.api.type;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Base64 encoding into chars.
 */
public class Base64Encoder
{
    /**
     * Encodes length bytes of src from srcOffset into dst from dstOffset, and returns dst. A null
     * dst is allocated to fit.
     */
    public static char[] encode(byte[] src, int srcOffset, char[] dst, int dstOffset, int length) {
        ByteBuffer encoded = Base64.getEncoder().encode(ByteBuffer.wrap(src, srcOffset, length));
        int n = encoded.remaining();
        if (dst == null) {
            dst = new char[dstOffset + n];
        }
        for (int i = 0; i < n; i++) {
            dst[dstOffset + i] = (char) encoded.get();
        }
        return dst;
    }
}
