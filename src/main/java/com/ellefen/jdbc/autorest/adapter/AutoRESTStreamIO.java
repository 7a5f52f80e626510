/*
 * Package-private AutoREST row reader that passes the query, connection and page chain to
 * PagedRowReader and adds nothing else.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.pxrest.adapter.PagedRequestChain;
import com.ellefen.pxrest.adapter.PagedRowReader;
import com.ellefen.pxrest.adapter.RestConnection;

public class AutoRESTStreamIO extends PagedRowReader {
	AutoRESTStreamIO(Query query, RestConnection session, PagedRequestChain itemReader)
	{
		super(query, session, itemReader);
	}
}
