package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.pxrest.adapter.RestAdapter;
import com.ellefen.pxrest.adapter.SchemaProcessor;

/**
 * Schema processor that AutoRESTAdapter.createProcessor returns; it adds nothing to
 * SchemaProcessor.
 */
public class MessageBase extends SchemaProcessor {
	protected MessageBase(RestAdapter adapter) {
		super(adapter);
	}
}
