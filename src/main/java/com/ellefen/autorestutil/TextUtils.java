package com.ellefen.autorestutil;

/**
 * Text helpers for character sequences.
 */
public class TextUtils {
	public static boolean isTrue(CharSequence text) {
		return TextUtil.toBoolean(text == null ? null : text.toString());
	}
}
