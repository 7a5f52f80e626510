/*
 * Factory handed to driver registration that builds AutoREST connections and metadata adapters. It
 * reports schema support and version 1, returns the shared REST type registry, and refuses to
 * create a query expression visitor. The build id is read once at class load from
 * autorest.properties, found relative to the driver class, and a placeholder is kept when it
 * cannot be read.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.QueryExpressionVisitor;
import com.ellefen.autorestutil.LoadException;
import com.ellefen.autorestutil.PropertyFileLoader;
import com.ellefen.jdbc.autorest.AutoRESTDriver;
import com.ellefen.pxrest.adapter.AbstractJsonType;
import com.ellefen.pxrest.adapter.RestTypeRegistry;

import java.util.Properties;

/**
 * Creates classes needed to push data through an AutoREST adapter.
 */
public class AutoRESTFactory extends AbstractJsonType {
	public static final String BUILD_ID;

	static {
		// Default name to show in the absence of a definition in the file.
		String buildIdentifier = "????";

		// Load property and go
		try {
			// A load failure leaves the placeholder in place, and a file without a buildid key
			// does the same through the getProperty default.
			Properties props = new PropertyFileLoader(AutoRESTDriver.class, "autorest.properties").load();
			buildIdentifier = props.getProperty("buildid", buildIdentifier);
		} catch (LoadException notDone) {
		}
		BUILD_ID = buildIdentifier;
	}

	public AutoRESTFactory()
	{
		super("AutoREST");
	}

	@Override
	public Connection2 createConnection(final StreamSource source, final PropertyInfo props, final PropertyInfo debugProps, final DriverRegistry registry)
	{
		// The debug properties become the connection's logging properties.
		return new AutoRESTContext(this, source, props, debugProps, registry);
	}

	@Override
	public QueryExpressionVisitor createQueryExpressionVisitorClass(Connection2 session) {
		// Callers must not ask for a visitor, because this always throws.
		throw new UnsupportedOperationException( "AutoRESTFactory.createQueryExpressionVisitorClass(PhoenixSession)" );
	}

	@Override
	public MetadataAdapter createMetadataAdapter(DriverRegistry registry, PropertyInfo debugProps)
	{
		return new AutoRESTAdapter(registry, this, debugProps);
	}

	@Override
	public boolean supportsSchemas() {
		return true;
	}

	@Override
	public String getVersion() {
		return "1";
	}

	@Override
	public RestTypeRegistry getTypeRegistry() {
		return RestTypeRegistry.INSTANCE;
	}
}
