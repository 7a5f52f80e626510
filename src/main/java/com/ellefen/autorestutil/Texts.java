package com.ellefen.autorestutil;

/**
 * Text helpers for strings.
 */
public class Texts {
	/**
	 * "true", in any case and with surrounding blanks, is true; anything else, null included, is false.
	 */
	public static boolean isTrue(String text) {
		return text != null && text.trim().equalsIgnoreCase("true");
	}
}
