package com.ellefen.pxrest.profiles.jira;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ResponseHandler;
import com.ellefen.autorestphoenix.api.query.Query;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;

import java.io.IOException;

/**
 * The Jira profile: the issue table from Jira's field list, paged as Jira's search pages.
 */
public class JiraProfile implements ResponseHandler
{
    @Override
    public void load(Connection2 connection, BaseDriver adapter, String baseUri, ObjectNode schema) throws IOException {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }

    /**
     * The "fields" parameter naming the Jira fields of the query's columns, or null.
     */
    public static NameValuePair buildFieldSelection(Query query) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }
}
