package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.ResourceStream;

/**
 * One response a row reader reads rows from.
 */
public class ResponseFile
{
    private final ResourceStream stream;

    /**
     * @param stream the body, or null when the response had none
     */
    public ResponseFile(ResourceStream stream) {
        this.stream = stream;
    }

    public ResourceStream getStream() {
        return stream;
    }
}
