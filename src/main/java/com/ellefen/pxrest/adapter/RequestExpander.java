/*
 * Turns one prepared request, its chain and the query's root predicate into the requests the chain
 * runs.
 */
package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.UrlBuilder;
import com.ellefen.autorestphoenix.api.query.Predicate;

import java.util.List;

public interface RequestExpander {

	public List<UrlBuilder> expand(
			UrlBuilder request,
			PagedRequestChain chain,
			Predicate predicate
			);
	
}
