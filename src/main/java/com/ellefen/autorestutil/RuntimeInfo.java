package com.ellefen.autorestutil;

/**
 * The Java runtime and operating system that the driver runs on.
 */
public class RuntimeInfo {
	public static RuntimeInfo current() {
		return new RuntimeInfo();
	}
}
