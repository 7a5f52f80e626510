/*
 * Reads a properties resource found relative to an anchor class and returns its entries, reporting
 * a missing or unreadable resource as a LoadException.
 */
package com.ellefen.autorestutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that lies in the package of an anchor class.
 */
public class PropertyFileLoader {
	private final Class<?> anchor;
	private final String resourceName;

	public PropertyFileLoader(Class<?> anchor, String resourceName) {
		this.anchor = anchor;
		this.resourceName = resourceName;
	}

	public Properties load() throws LoadException {
		try (InputStream in = anchor.getResourceAsStream(resourceName)) {
			// A missing resource gives null, not an exception, so it is reported here with no
			// cause.
			if (in == null) {
				throw new LoadException(resourceName + " not found beside " + anchor.getName(), null);
			}
			Properties props = new Properties();
			props.load(in);
			return props;
		} catch (IOException ex) {
			throw new LoadException(resourceName + ": " + ex.getMessage(), ex);
		}
	}
}
