/*
 * Builds and pages the HTTP requests for one REST table query. prepare resolves the table's URI
 * templates and splits each resolved path into a base URI and decoded query parameters. It adds
 * the payload and a column-based field selection, then hands each request to a RequestExpander,
 * which may turn it into several. The chain then walks those requests by index: advance moves to
 * the next one, getParameters merges the chain's resolved parameters with the current request's
 * attributes, and nextPageRequest copies the current request and adds paging parameters. prepare
 * must run before the other calls, and each run resets the index and the merged-parameter cache.
 */
package com.ellefen.pxrest.adapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.ellefen.autorestphoenix.api.ColumnDefinition;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.PageState;
import com.ellefen.autorestphoenix.api.PhoenixException;
import com.ellefen.autorestphoenix.api.RequestChain;
import com.ellefen.autorestphoenix.api.UrlBuilder;
import com.ellefen.autorestphoenix.api.core.HttpMethod;
import com.ellefen.autorestphoenix.api.core.PaginationBase;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;
import com.ellefen.pxrest.profiles.jira.JiraProfile;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PagedRequestChain extends RequestChain {

    PagedRequestChain(Query query, RestConnection connection)
    {  
        super(query, connection);
    }


    /**
     * Set on each prepare call; null when the adapter syntax has no field selection or none could
     * be built.
     */
    private NameValuePair fieldSelection = null;

    final NameValuePair getFieldSelection() {
        return fieldSelection;
    }

    /**
     * Checked form of the cast done in prepare and nextPageRequest: null when there is no query or
     * no source, else the source node as a RestTableNode.
     */
    @Override
    public RestTableNode getTable() {

        if (super.query == null)
            return null;

        if (super.query.getSource() == null)
            return null;

        return (RestTableNode) super.query.getSource().getNode();
    }

    /**
     * Rebuilds the request list on each call, clearing requests from an earlier run, so it can be
     * run again for the same chain.
     */
    @Override
    protected void prepare(Connection2 c) throws PhoenixException
    {
        // The source node is cast without the null checks of getTable, so prepare needs a query
        // with a source.
        RestTableNode tbl = (RestTableNode) super.query.getSource().getNode();
        UriBuilder[] urls = tbl.getPaths();
        parameters = new HashMap<Attribute, Object>();

        // The resolver is fetched from the first connection and kept for later prepare calls.
        if (resolver == null) {
            resolver = c.getParamResolver();
        }

        Predicate rootPredicate = super.query.getPredicate();
        parameters.clear();	
        this.usesBody = false;
        this.method  = HttpMethod.GET;
        UriBuilder[] result = new UriBuilder[0];
        // With no URI templates, result stays empty, so no request is built and the GET method and
        // bodiless defaults set above stay in force.
        if (urls != null && urls.length > 0) {
            result = resolver.resolveUris(c, this.query, this.parameters, urls, true);
            // The first resolved candidate alone decides the data path, body use and HTTP method
            // for every request built below.
            this.dataPath = result[0].getDataPath();
            this.usesBody = result[0].hasBody();
            this.method = result[0].getMethod();
        }

        this.requests.clear();
        StringBuilder path = new StringBuilder();

        RestAdapter adapt = (RestAdapter) c.getMetadata().getAdapter();

        NameValuePair fieldSel = null;
        // Only the RESTY and JIRA syntaxes narrow the response by field; any other syntax leaves
        // fieldSel null.
        switch(adapt.getSyntax()) {
        case RESTY:
            fieldSel = buildFieldSelection();
            break;
        case JIRA:
            fieldSel = JiraProfile.buildFieldSelection(this.query);
            break;
        default:
            break;
        }
        fieldSelection = fieldSel;

        for (UriBuilder candidate : result) {
            RestRequest req = null;
            // The builder is reused across candidates, so it is emptied before each one.
            path.setLength(0);
            // The query string is split before it is decoded, so an encoded '&' or '=' stays in
            // its value; each name, value and the path are then decoded as plain text.
            path.append(candidate.getPath());

            try {

                List<NameValuePair> nameVal = null;

                //Add query params
                int idx = path.indexOf("?");
                // Example: for items?q=a%26b&flag, tokenizing after the '?' gives q=a%26b and
                // flag, the path is cut back to items, and the pairs become (q, a&b) and (flag,
                // empty value).
                if (idx != -1) {
                    String[] params = StringUtils.tokenize(path, idx + 1, '&',
                            -1, true);
                    path.setLength(idx);

                    // nameVal stays null when there is no '?', so no query parameters are added
                    // below.
                    if (params.length > 0) {
                        nameVal = new ArrayList<NameValuePair>(params.length);
                    }
                    // Now split
                    for (String s : params) {
                        // Only the first '=' splits, so a=b=c gives the name a and the value b=c.
                        idx = s.indexOf('=');
                        if (idx == -1)
                            nameVal.add(new BasicNameValuePair(RestRequest.urlDecode(s), ""));
                        else {
                            nameVal.add(new BasicNameValuePair(RestRequest.urlDecode(s.substring(0, idx)),
                                    RestRequest.urlDecode(s.substring(idx + 1))));
                        }
                    }
                }
                req = new RestRequest(this.method, 
                        c.buildUri(RestRequest.urlDecode(path), null, null).build()
                        );
                // The candidate's resolved values travel with the request as attributes, which
                // getParameters later merges with the chain parameters.
                req.addAttributes(candidate.getValues());

                if (nameVal != null) {
                    for (NameValuePair nvp : nameVal)
                        req.setParameter(nvp.getName(), nvp.getValue());
                }

                if (candidate.getPayload() != null)
                    req.setBodyText(candidate.getPayload());

                // Add field selection to narrow the response
                if (fieldSel != null) {
                    // Written after the parsed query parameters, so the field selection is the
                    // last parameter set on the request.
                    req.setParameter(fieldSel.getName(), fieldSel.getValue());
                }

            } catch (URISyntaxException use) {
                // A malformed resolved path ends prepare with the wrapped PhoenixException,
                // keeping only the requests added before it.
                throw ErrorFactory.wrap(use);		
            }

            // args
            int count = this.query.getColumnCount();
            // The mapping depends only on the query, so every candidate pass gives the same
            // arrays. Each column is mapped, so a column's position equals its index and
            // mappedCount ends equal to the column count; when several columns are flagged as key,
            // sequence or foreign key, the last one wins.
            this.mappedCount = 0;
            for (int idx = 0; idx < count; idx++) {
                Attribute column = this.query.getColumn(idx);
                ColumnDefinition meta = column.getDefinition();

                if (meta.isPrimaryKey()) {
                    this.keyPosition = this.mappedCount;
                    this.keyColumn = idx;
                }
                if (meta.isSequence()) {
                    this.sequencePosition = this.mappedCount;
                    this.sequenceColumn = idx;
                }
                if (meta.isForeignKey()) {
                    this.foreignKeyPosition = this.mappedCount;
                    this.foreignKeyColumn = idx;
                }

                this.columnPositions[idx]= this.mappedCount;

                this.mappedColumns[this.mappedCount++] = column;
            }

            // The switch has only a default branch, so every syntax goes through the same
            // expansion.
            switch (adapt.getSyntax()) {
            default:
                RequestExpander expander = null;	
                switch(this.method) {
                case POST:
                    expander = new RequestBodyBuilder((RestConnection)c);
                    break;
                case GET:
                default:
                    // Any other method takes its parameters in the query string, as
                    // RestRequest.setParameters sets them for every method but POST.
                    expander = new GetRequestExpander((RestConnection)c);
                    break;
                }

                // The expander may turn one request into several; they are appended, so requests
                // from all candidates accumulate in candidate order.
                List<UrlBuilder> exp = expander.expand(req, this, rootPredicate);
                this.requests.addAll(exp);
                // The scan covers requests from earlier candidates too and only ever sets
                // usesBody; one POST request with a body makes nextPageRequest leave out paging
                // parameters.
                for(UrlBuilder s : this.requests) {

                    if (s instanceof RestRequest) {
                        RestRequest rr = (RestRequest)s;
                        if (rr.getMethod() == HttpMethod.POST && rr.hasBody()) {
                            this.usesBody = true;
                            break;
                        }
                    }
                }
                break;
            }

        }
        // Makes the first request current again after a rebuild, and drops the merge cached for
        // the old requests.
        this.currentRequest = 0;
        mergedParams = null;
    }

    /**
     * Builds the field selection parameter from the selected columns.
     * 
     * @return the parameter, or null if paging defines no field parameter or no column is selected
     */
    private final NameValuePair buildFieldSelection() {

        PaginationBase paging = getTable().getPagingFormat();
        if (paging == null) {
            return null;
        }

        String name = paging.getFieldsParameter();
        if (name == null)
            return null;

        // Example: columns with paths [a, b], [c] and again [a, b] give a.b,c, since the linked
        // set drops repeats and keeps first-seen order.
        Set<String> selTerms = new LinkedHashSet<>();

        for(int idx = 0; idx < this.query.getColumnCount(); idx++) {
            Attribute column = this.query.getColumn(idx);
            selTerms.add(column.getPath().join('.'));
        }	

        StringBuilder fields = new StringBuilder();
        for (String s : selTerms) {
            if (fields.length() > 0)
                fields.append(',');
            fields.append(s);
        }

        return fields.length() == 0 ? null : 
            new BasicNameValuePair(name, fields.toString());	
    }

    // Cached merge of the chain parameters and the current request's attributes
    private Map<Attribute, Object> mergedParams = null;

    /**
     * With three requests and index 0, successive calls return true, true, then false, leaving the
     * index equal to the count. The cache is cleared because getParameters depends on the current
     * request.
     */
    public boolean advance() {
        mergedParams = null; //Reset cached merged parameters
        return ++currentRequest < requests.size();
    }	

    @Override
    public Map<Attribute, Object> getParameters() {
        // A null result is not cached, so it is worked out again on each call.
        if (mergedParams != null){
            return mergedParams;
        }
        Map<Attribute, Object> local = this.parameters;
        // With no prepared requests there are no attributes, and the result is null if the chain
        // parameters are empty too.
        Map<Attribute, Object> attributes = requests.isEmpty() ? null : 
            ((RestRequest)requests.get(currentRequest)).getAttributes();

            // When one side is empty the other map itself is returned, not a copy; when both have
            // entries, the chain parameters go in first, so a request attribute replaces a chain
            // parameter on the same key.
            if (local == null || local.isEmpty())
                mergedParams = attributes;
            else if (attributes == null || attributes.isEmpty())
                mergedParams = local;
            else {
                mergedParams = new HashMap<Attribute, Object>();
                mergedParams.putAll(local);
                mergedParams.putAll(attributes);
            }
            return mergedParams;
    }	

    private final RestRequest cachedNextRequest = null;

    public RestRequest nextPageRequest(PageState page) throws PhoenixException {

        if (cachedNextRequest != null) {
            return cachedNextRequest;
        }

        // Cast directly, so as in prepare a query with a source is required.
        RestTableNode tbl = (RestTableNode) 
                this.query.getSource().getNode();

        String cfgKey = ((RestAdapter) tbl.getAdapter()).getGroupName();
        // No paging for the _CONFIGURATION table of the configuration schema
        if (tbl.getParent().getName().equals(cfgKey) && 
                tbl.getName().equals("_CONFIGURATION")) 
            return null;

        // Can't determine next request if none prepared
        if (this.requests.isEmpty())
            return null;

        // Works on a copy, so paging parameters never reach the prepared request and each call
        // starts again from the unpaged request.
        RestRequest cur = new RestRequest((RestRequest)this.requests.get(currentRequest));

        // Add paging params
        Map<String, Object> vars = new TreeMap<String, Object>();

        //Parameterise request
        if (!this.usesBody) {

            // A chain whose requests carry a body gets the copy back without any paging
            // parameters.
            PaginationBase paging = getTable().getPagingFormat();
            if (paging != null) {

                // Adjust query based on page/offset/token
                switch(paging.getType()) {
                case PAGE:
                    // The sum is taken in long arithmetic; e.g. page number 2 with a page start of
                    // 1 sends 3. The page size is sent only when the format names a parameter for
                    // it.
                    vars.put(paging.getPageParameter(), (long) page.getPageNumber() + paging.getPageStart());
                    if (paging.getPageSizeParameter() != null)
                        vars.put(paging.getPageSizeParameter(), page.getPageSize());
                    break;
                case OFFSET:
                    // Same for offsets: offset 50 with an offset start of 1 sends 51.
                    vars.put(paging.getOffsetParameter(), (long) page.getOffset() + paging.getOffsetStart());
                    if (paging.getPageSizeParameter() != null)
                        vars.put(paging.getPageSizeParameter(), page.getPageSize());
                    break;
                case TOKEN:
                    // A next link (an absolute URL or a path from '/') is requested in place of
                    // this address, resolved against it and with its own query kept as written.
                    if (isLink(pageToken)) {
                        cur.setUri(cur.toURI().resolve(pageToken).toString());
                        cur.clearParameters();
                    } else if (paging.getTokenParameter() != null)
                        vars.put(paging.getTokenParameter(), pageToken);
                    break;
                default:
                    break;
                }

                // vars is a TreeMap, so the paging parameters are passed in name order.
                cur.setParameters(vars);
            }
        }
        return cur;
    } 
}
