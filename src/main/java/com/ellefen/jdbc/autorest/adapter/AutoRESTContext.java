/*
 * Connection that builds AutoREST row cursors over paged requests and resolves the configuration
 * URI from the Config property.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.pxrest.adapter.PagedRequestChain;
import com.ellefen.pxrest.adapter.RestConnection;

import java.net.URI;
import java.net.URISyntaxException;

public class AutoRESTContext extends RestConnection {
	public AutoRESTContext(final DriverDescriptor driver, final StreamSource source, final PropertyInfo connProps, final PropertyInfo logProps, final DriverRegistry registry) {
		super(driver, source, connProps, logProps, registry);
	}

	@Override
	protected ResultCursor createCursor(final Query query, final PagedRequestChain pageReader) {
		// Each query gets its own cursor, bound to this connection and the given page reader.
		return new AutoRESTStreamIO(query, this, pageReader);
	}

	@Override
	public URI getUri() {
		URI uri = getProperties().getUriProperty(AutoRESTProperties.CONFIG_PROP);
		if(null == uri) {
			// No Config URI is set: fall back to the default name (USER.rest) when that is allowed.
			try
			{
				// With Config unset, the result stays null unless the inherited allowsDefaultUri
				// check allows the default. The fixed literal is a valid URI, so the ignored
				// syntax exception is not expected.
				if (allowsDefaultUri()) {
					uri = new URI("USER.rest");
				}
			}
			catch(URISyntaxException notDone){
			}
		}
		return uri;
	}
}
