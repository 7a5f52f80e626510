package com.ellefen.autorestutil.logging;

import com.ellefen.autorestutil.logging.TraceEvent.EventKind;
import com.ellefen.jdbcsnoopautorest.SnoopUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;

/**
 * Writes data events as hex dump lines, copying bytes from the circular cache source, whose valid
 * length is sourceLength.
 */
public class TraceWriter {
	private OutputStreamWriter writer;
	private final byte[] source;
	private final int sourceLength;
	EventKind currentKind;
	private boolean showAscii;

	//used to hold the next line that is to be written.
	//each value in this array is a byte.
	private final int lineWidth;
	private final byte[] lineBuffer;
	private int linePos = 0;
	private int byteCount = 0;
	private int pendingStars = 0;
	private int missingBytes = 0;
	private final StringBuilder builder = new StringBuilder();

	protected LinkedList<SnoopUtil.Marker> pendingMarkers = new LinkedList<SnoopUtil.Marker>();

	public OutputStreamWriter getWriter() {
		return writer;
	}

	public void setWriter(OutputStreamWriter writer) {
		this.writer = writer;
	}

	public void setShowAscii(boolean showAscii) {
		this.showAscii = showAscii;
	}

	public TraceWriter(OutputStreamWriter writer, byte[] source, int sourceLength, int lineWidth, boolean showAscii) {
		this.source = source;
		this.sourceLength = sourceLength;
		this.showAscii = showAscii;
		this.lineWidth = lineWidth;
		this.lineBuffer = new byte[lineWidth];
		this.writer = writer;
	}

	public void endRead() throws IOException {
		flush(true);
		currentKind = EventKind.ATTEMPTING_READ;
	}

	public void writeEvent(TraceEvent.DataEvent logRecord) throws IOException {
		// While missingBytes is nonzero, writeBytes counts bytes but copies nothing from the
		// cache.
		missingBytes = logRecord.length - logRecord.offset;
		// A header is written only when the kind changes, so consecutive events of one kind form
		// one block.
		if(currentKind != logRecord.kind) {
			writeHeader(logRecord);
		}
		if(0 != missingBytes) {
			builder.setLength(0);
			builder.append("*** The next ").append(missingBytes).append(" bytes are no longer in the cache ***\n");
			writer.write(builder.toString());
		}
		if(EventKind.OUT_STREAM == logRecord.kind && null != logRecord.markers && !logRecord.markers.isEmpty()) {
			// writeHeader clears pendingMarkers, so the first marker list after a header is
			// adopted and later ones are appended to it.
			if(null == pendingMarkers) {
				pendingMarkers = logRecord.markers;
			}
			else {
				for(SnoopUtil.Marker m : logRecord.markers) {
					pendingMarkers.add(m);
				}
			}
		}
		writeBytes(logRecord);
	}

	final void writeBytes(TraceEvent.DataEvent logRecord) throws IOException {

		//write each byte of the event
		for(int i = 0; i < logRecord.length ; i++) {
			//check to see if we have a markers to log into the file
			writeMarkers(logRecord);
			// Masked bytes print '*' but still advance the cache position, so the bytes after the
			// mask stay aligned.
			if(pendingStars > 0) {
				--pendingStars;
				lineBuffer[linePos++] = '*';
				if(0 == missingBytes) {
					++logRecord.position;
				}
			}
			else {
				//get the next byte from the cache
				if(0 == missingBytes) {
					lineBuffer[linePos++] = source[logRecord.position++];
				}
			}
			// The cache wraps, e.g. with sourceLength 8, position 8 becomes 0.
			if(logRecord.position >= sourceLength) {
				logRecord.position = 0;
			}
			// Only full lines are written here, and a partial line waits for flush.
			if(linePos == lineWidth) {
				writer.write(formatLine(lineBuffer, lineWidth));
				linePos = 0;
			}
			if(0 != missingBytes) {
				--missingBytes;
			}
			++byteCount;
		}
	}

	protected void writeMarkers( TraceEvent.DataEvent logRecord) throws IOException {
		//check to see if we have a markers to log into the file
		if(EventKind.OUT_STREAM == logRecord.kind && pendingMarkers != null && !pendingMarkers.isEmpty()) {
			final SnoopUtil.Marker marker = pendingMarkers.getFirst();
			// Only the head marker is compared, one per byte, so markers must come in increasing
			// offset order, where offset counts bytes since the header.
			if(marker.offset == byteCount) {
				//write the comment (if exists) into the file
				if(marker.comment != null) {
					//write this information into the file
					flush(marker.reportBytes && byteCount > 0);
					// The flush before this line leaves linePos at 0, and the byte total is
					// printed only for a reportBytes marker after some bytes.
					builder.setLength(0);
					builder.append(marker.comment);
					if(linePos > 0) {
						builder.append(" (at offset ").append(linePos).append(')');
					}
					builder.append('\n');
					writer.write(builder.toString());
				}
				//mask the following bytes with asterisks
				if(marker.action == 1) {
					// Action 1 masks the next marker.length bytes.
					pendingStars = marker.length;
				}
				pendingMarkers.removeFirst();
			}
		}
	}

	protected void writeHeader(TraceEvent.DataEvent logRecord) throws IOException {
		// Read-attempt headers skip the flush, and endRead flushes before switching to that kind.
		if(EventKind.ATTEMPTING_READ != logRecord.kind) {
			// This runs before currentKind is updated, so the byte total is labelled with the
			// previous block's direction.
			flush(true);
		}

		builder.setLength(0);
		builder.append('\n');
		if(EventKind.OUT_STREAM == logRecord.kind) {
			builder.append("Send :");
		}
		else {
			builder.append("Receive :");
		}
		final Date  date = new Date(logRecord.timestamp);
		builder.append(date.toString() + " : " + date.getTime());
		builder.append('\n');
			writer.write(builder.toString());
		// Block state is reset so that markers, masks and counts never carry into the next block.
		pendingMarkers = null;
		pendingStars = 0;
		byteCount = 0;
		currentKind = logRecord.kind;
	}

	/**
	 * Layout is three characters per byte in hex, padded to lineWidth, four spaces, the character
	 * column, then optionally the alternate column, e.g. width 16 with 10 bytes pads 18 spaces.
	 */
	protected String formatLine(byte[] data, int length) {
		final int remain = lineWidth - length;
		builder.setLength(0);

		//write the hex value of each byte
		for(int i = 0; i < length ; i++) {
			final char[] hex = SnoopUtil.getHex(data[i]);
			builder.append(Character.toString(hex[0])).append(Character.toString(hex[1])).append(' ');
		}

		// format a partial line out to the right margin
		for(int i = 0; i < remain ; i++) {
			builder.append("   ");
		}
		builder.append("    ");

		//write the character value of each byte
		for(int i = 0; i < length ; i++) {
			builder.append(Character.toString(SnoopUtil.getExtended(data[i])));
		}

		if (showAscii) {
			// pad a partial line out to the right margin
			for(int i = 0; i < remain ; i++) {
				builder.append(' ');
			}
			builder.append("    ");

			//write the alternate character value of each byte
			for(int i = 0; i < length ; i++) {
				builder.append(Character.toString(SnoopUtil.getString(data[i])));
			}
		}
		builder.append('\n');
		return  builder.toString();
	}

	/**
	 * With reportBytes true, the byte total is written if nonzero and the count restarts; with false,
	 * only the partial line is written.
	 */
	public void flush(boolean reportBytes) throws IOException
	{
		if(0 != linePos) {
			writer.write(formatLine(lineBuffer, linePos));
			linePos = 0;
		}
		if(reportBytes) {
			if(0 != byteCount) {
				builder.setLength(0);
				builder.append("Bytes ").append(currentKind == EventKind.OUT_STREAM ? "Sent" : "Received").append(" : ").append(byteCount).append("\n");
				writer.write(builder.toString());
			}
			byteCount = 0;
		}
	}
}
