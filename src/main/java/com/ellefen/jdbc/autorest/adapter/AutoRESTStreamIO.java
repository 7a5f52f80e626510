package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.query.QueryDefinition;
import com.ellefen.pxrest.adapter.PagedRequestChain;
import com.ellefen.pxrest.adapter.PagedRowReader;
import com.ellefen.pxrest.adapter.RestSession;

public class AutoRESTStreamIO extends PagedRowReader {
	/**
	 * Package-private, and AutoRESTContext.createCursor builds it.
	 */
	AutoRESTStreamIO(QueryDefinition query, RestSession session, PagedRequestChain itemReader)
	{
		super(query, session, itemReader);
	}
}
