package com.ellefen.autorestutil;

/**
 * The Java runtime and operating system that the driver runs on.
 */
public class RuntimeInfo {
	private final String javaVersion = System.getProperty("java.version");
	private final String osName = System.getProperty("os.name");

	public static RuntimeInfo current() {
		return new RuntimeInfo();
	}

	@Override
	public String toString() {
		return "Java " + javaVersion + " on " + osName;
	}
}
