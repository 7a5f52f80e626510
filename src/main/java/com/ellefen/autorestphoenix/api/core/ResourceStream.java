package com.ellefen.autorestphoenix.api.core;

/**
 * A response body as a rewindable stream; its text is what a trace shows.
 */
public class ResourceStream extends RewindableInputStream
{
    public ResourceStream(byte[] data) {
        super(data);
    }

    @Override
    public String toString() {
        return new String(buf, 0, count, CoreUtil.CHARSET);
    }
}
