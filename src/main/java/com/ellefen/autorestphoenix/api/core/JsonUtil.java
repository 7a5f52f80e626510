package com.ellefen.autorestphoenix.api.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A static stream helper: reads a stream to its end.
 */
public class JsonUtil
{
    /**
     * Reads the stream to its end, copying through the given buffer (null for a new one).
     */
    public static byte[] readAll(InputStream in, byte[] buffer) throws IOException {
        if (buffer == null) {
            buffer = new byte[8192];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
