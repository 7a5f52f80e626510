package com.ellefen.autorestphoenix.api.core;

import java.io.ByteArrayInputStream;

/**
 * A stream over bytes held in memory that can go back to its start.
 */
public class RewindableInputStream extends ByteArrayInputStream
{
    public RewindableInputStream(byte[] data) {
        super(data);
    }

    /**
     * Goes back to the first byte.
     */
    public void rewind() {
        reset();
    }
}
