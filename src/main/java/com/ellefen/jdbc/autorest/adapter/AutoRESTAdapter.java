/*
 * Metadata adapter for AutoREST. It reports the build id that the factory loads, major version 1,
 * the group name AUTOREST and a MessageBase schema processor.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.pxrest.adapter.RestAdapter;
import com.ellefen.pxrest.adapter.RestLoader;

public class AutoRESTAdapter extends RestAdapter {
	public static final String ADAPTER_NAME = "AUTOREST";

	public AutoRESTAdapter(DriverRegistry registry, DriverDescriptor descriptor, PropertyInfo info) {
		super(registry, descriptor, info);
	}

	@Override
	public String getBuildId() {
		return AutoRESTFactory.BUILD_ID;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public String getVersionString() {
		// Falls back to "1" when the inherited version field is null.
		return (null == this.version) ? "1" : this.version;
	}

	@Override
	protected String getGroupName() {
		return ADAPTER_NAME;
	}

	@Override
	protected RestLoader createProcessor() {
		return new MessageBase(this);
	}
}
