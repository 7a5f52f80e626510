package com.ellefen.autorestutil;

/**
 * Text helpers for strings.
 */
public class Texts {
	public static boolean isTrue(String text) {
		return TextUtil.toBoolean(text);
	}
}
