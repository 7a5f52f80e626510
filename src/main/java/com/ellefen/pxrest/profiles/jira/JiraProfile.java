package com.ellefen.pxrest.profiles.jira;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.ResponseHandler;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.pxrest.adapter.RestAdapter;
import com.ellefen.pxrest.adapter.RestSyntax;
import com.ellefen.pxrest.scanner.FieldDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Jira profile: the issue table from Jira's field list, paged as Jira's search pages.
 */
public class JiraProfile implements ResponseHandler
{
    /**
     * The member of an issue that holds its fields, and the search parameter that selects them.
     */
    private static final String FIELDS = "fields";

    /**
     * Fills "#schema" with the table "issues": the issue's id (its key), key and self address, and
     * one column for each field of the service's field list under "fields", typed from the
     * field's schema type. Fields without a schema are left out.
     */
    @Override
    public void load(Connection2 connection, BaseDriver adapter, String baseUri, ObjectNode schema) throws IOException {
        HttpGet request;
        try {
            request = new HttpGet(connection.buildUri("/rest/api/2/field", null, adapter).build());
        }
        catch (URISyntaxException e) {
            throw ErrorFactory.wrap(e);
        }
        request.setHeader(CoreUtil.ACCEPT_HEADER);
        request.setHeader(CoreUtil.USER_AGENT_HEADER);
        ServiceResponse response = connection.execute(request, OperationType.SELECT, null, ResponseFormat.STREAM_JSON,
            "JiraProfile");
        JsonNode fieldList = response.getData() == null ? null : CoreUtil.MAPPER.readTree(response.getData().getBytes());

        ObjectNode issues = CoreUtil.MAPPER.createObjectNode();
        issues.put("#path", "GET /rest/api/2/search issues");
        issues.put("#rowOffsetParameter", "startAt");
        issues.put("#pageSizeParameter", "maxResults");
        issues.put("#maximumPageSize", 50);
        issues.put("#totalRowsElement", "total");
        issues.put("id", "varchar(32),#key");
        issues.put("key", "varchar(255)");
        issues.put("self", "varchar(1024)");
        ObjectNode fields = issues.putObject(FIELDS);
        if (fieldList != null && fieldList.isArray()) {
            for (JsonNode field : fieldList) {
                String id = CoreUtil.getText(field, "id");
                JsonNode type = CoreUtil.getPath(field, "schema/type");
                if (id != null && type != null) {
                    fields.put(FieldDefinition.escape(id), typeOf(type.asText()));
                }
            }
        }
        schema.putObject("#schema").set("issues", issues);
        ((RestAdapter) adapter).setSyntax(RestSyntax.JIRA);
    }

    /**
     * The column type of a Jira schema type; objects and lists are kept as JSON.
     */
    private static String typeOf(String jiraType) {
        switch (jiraType) {
        case "string":
            return "varchar";
        case "number":
            return "double";
        case "date":
            return "date";
        case "datetime":
            return "timestamp(3)";
        default:
            return "JSON";
        }
    }

    /**
     * The "fields" parameter naming the Jira fields of the query's columns, or null.
     */
    public static NameValuePair buildFieldSelection(Query query) {
        Set<String> ids = new LinkedHashSet<String>();
        for (int i = 0; i < query.getColumnCount(); i++) {
            String[] names = query.getColumn(i).getPath().join('/').split("/");
            if (names.length > 1 && names[0].equals(FIELDS)) {
                ids.add(names[1]);
            }
        }
        return ids.isEmpty() ? null : new BasicNameValuePair(FIELDS, String.join(",", ids));
    }
}
