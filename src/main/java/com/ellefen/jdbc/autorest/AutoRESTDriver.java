/*
 * Registers one AutoREST driver with its base class when the class loads, together with its
 * factory, driver properties and AutoREST property group. main passes command-line arguments to
 * the inherited handler.
 */
package com.ellefen.jdbc.autorest;

import com.ellefen.autorestphoenix.api.PhoenixDriver;
import com.ellefen.jdbc.autorest.adapter.AutoRESTFactory;
import com.ellefen.jdbc.autorest.adapter.AutoRESTProperties;
import com.ellefen.jdbc.autorest.adapter.AutoRESTDriverProperties;

public class AutoRESTDriver extends PhoenixDriver {
	static
	{
		final String productName = "AutoREST";
		register(
				productName,
				new AutoRESTDriver(),
				new AutoRESTFactory(),
				AutoRESTDriverProperties.INSTANCE,
				AutoRESTProperties.INSTANCE,
				null,
				null);
	}

	public static void main(final String[] args) {
		final AutoRESTDriver theDriver = new AutoRESTDriver();
		theDriver.handleCommandLine(args);
	}
}
