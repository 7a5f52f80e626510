/*
 * Wraps a byte array as given; length() is its byte count, widened to long.
 */
package com.ellefen.autorestphoenix.api.type;

/**
 * A binary value.
 */
public class BlobValue
{
    private final byte[] bytes;

    public BlobValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public long length() {
        return bytes.length;
    }
}
