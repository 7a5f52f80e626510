package com.ellefen.autorestphoenix.api.core;

import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Static helpers for showing durations and JSON.
 */
public class TimeFormat
{
    /**
     * A duration as hours, minutes, seconds and milliseconds, e.g. 3723004 gives "1:02:03.004".
     */
    public static String format(long millis) {
        return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60,
            millis / 1000 % 60, millis % 1000);
    }

    /**
     * Writes the JSON with the given indent width: 0 writes it on one line, a negative width
     * indents by two.
     */
    public static void writeTo(OutputStream out, JsonNode json, int indent) {
        ObjectWriter writer = CoreUtil.MAPPER.writer();
        if (indent != 0) {
            String step = " ".repeat(indent < 0 ? 2 : indent);
            writer = writer.with(new DefaultPrettyPrinter()
                .withObjectIndenter(new DefaultIndenter(step, DefaultIndenter.SYS_LF))
                .withArrayIndenter(new DefaultIndenter(step, DefaultIndenter.SYS_LF)));
        }
        try {
            out.write(writer.writeValueAsBytes(json));
            out.flush();
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
