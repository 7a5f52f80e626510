/*
 * Checks that TraceWriter renders data events as hex-and-text dumps. A sent block carries a
 * masking marker that prints its comment and stars over the masked bytes. A received block is
 * partly gone from the byte cache, which is reported as lost bytes. Each event is built from a
 * LogRecord by the helper.
 */
package com.ellefen.autorestutil.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellefen.jdbcsnoopautorest.SnoopUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

class TraceWriterTest {

    /**
     * The LogRecord parameters must be in this order: flags, null, position, length, markers;
     * offset is not among them and is set on the event afterwards.
     */
    private static TraceEvent.DataEvent event(int flags, int position, int length, int offset, LinkedList<SnoopUtil.Marker> markers) {
        LogRecord record = new LogRecord(Level.FINE, "data");
        // Fixed millis make the date line in the header predictable.
        record.setMillis(1000L);
        record.setParameters(new Object[] { flags, null, position, length, markers });
        TraceEvent.DataEvent event = new TraceEvent.DataEvent(record);
        event.offset = offset;
        return event;
    }

    @Test
    void dumpsSentAndReceivedBlocksWithMaskAndLostBytes() throws Exception {
        byte[] cache = "pw=abc;ok\r\nRESP".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
        TraceWriter trace = new TraceWriter(writer, cache, cache.length, 8, true);

        // The marker covers offsets 3 to 5, "abc", so the dump breaks after "pw=", prints the
        // comment on its own line and shows those bytes as 2A 2A 2A.
        SnoopUtil.Marker mask = new SnoopUtil.Marker();
        mask.offset = 3;
        mask.comment = "password";
        mask.action = 1;
        mask.length = 3;
        LinkedList<SnoopUtil.Marker> markers = new LinkedList<>();
        markers.add(mask);

        trace.writeEvent(event(TraceEvent.DataEvent.DIRECTION_OUT, 0, 11, 11, markers));
        // The received event claims 4 bytes at position 11, "RESP", and the expected output shows
        // 2 of them as no longer cached and prints only "RE".
        trace.writeEvent(event(TraceEvent.DataEvent.DIRECTION_IN, 11, 4, 2, null));
        trace.endRead();
        writer.flush();

        // The header date is Date.toString followed by " : " and the raw millis.
        String date = new java.util.Date(1000L) + " : 1000";
        String expected = "\nSend :" + date + "\n"
                + "70 77 3D                    pw=         pw=\n"
                + "password\n"
                + "2A 2A 2A 3B 6F 6B 0D 0A     ***;ok..    ***;ok..\n"
                + "Bytes Sent : 11\n"
                + "\nReceive :" + date + "\n"
                + "*** The next 2 bytes are no longer in the cache ***\n"
                + "52 45                       RE          RE\n"
                + "Bytes Received : 4\n";
        assertEquals(expected, out.toString(StandardCharsets.ISO_8859_1));
    }
}
