/*
 * Wraps a trace log entry as an event with a kind, time, thread id and text. Plain events are
 * always LOGGER events. A DataEvent unpacks a log record's parameters into flags, cache position,
 * length and markers, and derives its kind from the flags.
 */
package com.ellefen.autorestutil.logging;

import com.ellefen.jdbcsnoopautorest.SnoopUtil;

import java.util.LinkedList;
import java.util.logging.LogRecord;

public class TraceEvent {
	enum EventKind {LOGGER, IN_STREAM, OUT_STREAM, ATTEMPTING_READ};
	EventKind kind;
	long timestamp;
	int threadId;
	String text;

	public TraceEvent(long timestamp, String text, int threadId) {
		this.timestamp = timestamp;
		this.text = text;
		this.threadId = threadId;
		this.kind = EventKind.LOGGER;
	}

	public static class DataEvent extends TraceEvent
	{
		public final static int DIRECTION_IN = 0;
		public final static int DIRECTION_OUT = 1;
		public final static int NO_MARKER = 0;
		public final static int HAS_MARKER = 1;
		public final static int ATTEMPT_READ_FLAG = 16;

		public final int flags;
		public final int length;
		public int offset;
		public int position;
		protected final LinkedList<SnoopUtil.Marker> markers;

		public DataEvent(final LogRecord logRecord)
		{
			super(logRecord.getMillis(), null, logRecord.getThreadID());

			final Object[] parms = logRecord.getParameters();
			timestamp = logRecord.getMillis();

			// The parameters must hold flags at index 0, the start position at 2, the length at 3
			// and the markers at 4; index 1 is never read here.
			flags = (Integer  )parms[0];
			position = (Integer  )parms[2];
			length   = (Integer  )parms[3];

			final LinkedList<SnoopUtil.Marker> raw = (LinkedList<SnoopUtil.Marker>)parms[4];
			// A null or empty marker list is stored as null; otherwise a shallow clone keeps later
			// adds or removes on the logged list out of this event.
			markers = (null != raw && !raw.isEmpty()) ? (LinkedList<SnoopUtil.Marker>)raw.clone() : null;

			// The read-attempt bit (16) outranks direction, so flags 17 gives ATTEMPTING_READ
			// while flags 1 gives OUT_STREAM and flags 0 gives IN_STREAM.
			if (0 != (flags & ATTEMPT_READ_FLAG)) {
				super.kind = EventKind.ATTEMPTING_READ;
			}
			else {
				super.kind = (DIRECTION_OUT == (flags & DIRECTION_OUT)) ? EventKind.OUT_STREAM : EventKind.IN_STREAM;
			}
		}
	}
}
