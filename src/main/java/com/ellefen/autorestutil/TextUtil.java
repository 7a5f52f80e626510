package com.ellefen.autorestutil;

/**
 * Text helpers.
 */
public class TextUtil {
	/**
	 * "true", in any case and with surrounding blanks, is true; anything else, null included, is false.
	 */
	public static boolean toBoolean(String text) {
		return text != null && text.trim().equalsIgnoreCase("true");
	}
}
