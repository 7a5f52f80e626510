/*
 * Holds body bytes uncopied; getLength gives 0 for a null array, while getBytes returns it
 * unchanged.
 */
package com.ellefen.autorestphoenix.api.core;

/**
 * The bytes of a response body.
 */
public class DataBuffer
{
    private final byte[] data;

    public DataBuffer(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return data == null ? 0 : data.length;
    }

    public byte[] getBytes() {
        return data;
    }
}
