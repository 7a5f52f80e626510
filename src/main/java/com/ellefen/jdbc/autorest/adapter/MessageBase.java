package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.pxrest.adapter.RestAdapter;
import com.ellefen.pxrest.adapter.RestLoader;

/**
 * Schema processor that AutoRESTAdapter.createProcessor returns; it adds nothing to
 * RestLoader.
 */
public class MessageBase extends RestLoader {
	protected MessageBase(RestAdapter adapter) {
		super(adapter);
	}
}
