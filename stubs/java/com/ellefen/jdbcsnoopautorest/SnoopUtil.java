/*
 * Stand-in for the protocol tracer's SnoopUtil, which is outside code not shipped with this
 * project. It holds only what TraceEvent and TraceWriter use: the Marker record and the byte
 * formatting helpers of the hex dump.
 */
package com.ellefen.jdbcsnoopautorest;

public class SnoopUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * A note placed at a byte offset of a traced block; action 1 masks the next length bytes.
	 */
	public static class Marker {
		public int offset;
		public String comment;
		public boolean reportBytes;
		public int action;
		public int length;
	}

	/**
	 * The two upper-case hex digits of a byte.
	 */
	public static char[] getHex(byte b) {
		return new char[] { DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF] };
	}

	/**
	 * The byte as an ISO-8859-1 character when printable, '.' otherwise.
	 */
	public static char getExtended(byte b) {
		int c = b & 0xFF;
		return (c >= 0x20 && c < 0x7F) || c >= 0xA0 ? (char) c : '.';
	}

	/**
	 * The byte as a printable ASCII character, '.' otherwise.
	 */
	public static char getString(byte b) {
		int c = b & 0xFF;
		return c >= 0x20 && c < 0x7F ? (char) c : '.';
	}
}
