/*
 * Turns a query's WHERE tree into one HTTP request that carries a JSON body. expand first fills
 * two maps from the table's column metadata: one for header values and one for body parameters,
 * keyed by slash-separated paths. It then walks the predicate with this visitor, so that
 * FilterNode, SetNode and NullFlagNode supply the values, while statement nodes null both maps
 * instead. The maps are instance state shared between expand and the visit methods, so the visits
 * rely on expand having created them, and each call to expand replaces them. buildNestedJson then
 * turns the parameter map into a nested JSON object that becomes the request body.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import org.apache.http.entity.ContentType;
import com.ellefen.autorestphoenix.api.UrlBuilder;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.FilterNode;
import com.ellefen.autorestphoenix.api.query.NullFlagNode;
import com.ellefen.autorestphoenix.api.query.QueryBegin;
import com.ellefen.autorestphoenix.api.query.QueryCommit;
import com.ellefen.autorestphoenix.api.query.QueryDelete;
import com.ellefen.autorestphoenix.api.query.QueryInsert;
import com.ellefen.autorestphoenix.api.query.QueryList;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.QueryRollback;
import com.ellefen.autorestphoenix.api.query.QueryUpdate;
import com.ellefen.autorestphoenix.api.query.QueryVisitor;
import com.ellefen.autorestphoenix.api.query.SetNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/** 
 * Builds an HTTP POST request with a JSON body. 
 */
public class RequestBodyBuilder
    extends QueryVisitor
    implements RequestExpander
{
    /**
     * Passed to the nodes' getValues calls so they can resolve the values bound to a filter or a
     * set.
     */
    private final RestConnection context;

    /**
     * Body parameters keyed by path; a key may hold slash-separated segments with optional [n]
     * indexes, which buildNestedJson expands.
     */
    private Map<String, ParamValue> nodeValues;

    /**
     * Header values keyed by header name; a filter can only write to names that expand has already
     * put here.
     */
    private Map<String, String> stringValues;

    public RequestBodyBuilder(RestConnection context)
    {
        this.context = context;
    }
    
    /**
     * Returns the name configured for the tag, or the column name when no name is configured for
     * it.
     */
    private static String resolveName(RestColumn column, int tag)
    {
        String name = column.getFilterValue(tag);

        if (name == null)
            name = column.getName();    

        return name;
    }    
    
    /**
     * Always produces exactly one POST request. Header columns become headers, IN-tag columns
     * become list-valued body entries, and EQUAL-tag columns become single body values. The WHERE
     * tree then supplies their values. Null-type columns start as "false" until a NullFlagNode
     * sets "true".
     */
    @Override
    public List<UrlBuilder> expand(UrlBuilder serviceUrl, PagedRequestChain chain, Predicate where)
    {
        List<UrlBuilder> result = new LinkedList<UrlBuilder>();

        stringValues = new HashMap<String, String>();
        nodeValues = new HashMap<String, ParamValue>();

        // The cast requires serviceUrl to be a RestRequest; headers and body are added to the new
        // request built from it.
        RestRequest serviceCall = new RestRequest((RestRequest) serviceUrl);

        Attribute[] columns = chain.getQuery().getMetadata().getFields();
        
        // A column that is not a header and has neither an IN nor an EQUAL tag gets no entry, so
        // filters on it change nothing.
        for (Attribute field : columns)
        {
            RestColumn column = (RestColumn) field.getExtension();

            if (column.isHeader())
            {
                // Null-type header columns start as the text false; a NullFlagNode later switches
                // them to true.
                if (column.getType().isNull())
                    stringValues.put(resolveName(column, Predicate.EQUAL), "false");
                else
                    stringValues.put(resolveName(column, Predicate.EQUAL), column.getDefaultValue());
            }
            else if (column.hasTag(Predicate.IN))
            {
                LinkedList<String> values = new LinkedList<String>();

                // A default, when one is set, becomes the first list element, and filter values
                // are appended after it.
                if (column.getDefaultValue() != null)
                    values.add(column.getDefaultValue());

                nodeValues.put(resolveName(column, Predicate.IN), new ParamValue(values, column.getType()));
            }
            else
            {
                if (column.hasTag(Predicate.EQUAL))
                {
                    if (column.getType().isNull())
                    {
                        nodeValues.put(resolveName(column, Predicate.EQUAL), new ParamValue("false", column.getType()));
                    }
                    else
                    {
                        nodeValues.put(resolveName(column, Predicate.EQUAL), new ParamValue(column.getDefaultValue(),
                                                                                            column.getType()));
                    }
                }
            }
        }

        ObjectNode json = null;

        // A statement node in the tree nulls both maps. The request is then sent with no added
        // headers and its configured body, if any, which is why both maps are null-checked below.
        if (where != null)
            where.accept(this);

        if (stringValues != null)
        {
            for (Entry<String, String> value : stringValues.entrySet())
            {
                // A header whose value is still null is not sent, for example one with no default
                // that no filter set.
                if (value.getValue() != null)
                    serviceCall.addHeader(value.getKey(), value.getValue());
            }
        }

        if (nodeValues != null)
            json = buildNestedJson(nodeValues);

        // json stays null when every parameter is ignored, so the configured body, if any, is sent
        // as it is.
        if (json != null)
        {
            serviceCall.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
            Map<String, Object> fields = new HashMap<String, Object>();
            json.fields().forEachRemaining(field -> fields.put(field.getKey(), field.getValue()));
            try
            {
                // Set into a configured JSON object body; any other configured body is replaced.
                serviceCall.setParameters(fields);
            }
            catch (RuntimeException notAnObject)
            {
                serviceCall.setBodyText(json.toString());
            }
        }

        result.add(serviceCall);

        return result;
    }    

    protected ObjectNode buildNestedJson(Map<String, ParamValue> nodeValues)
    {
        ObjectNode json = null;

        for (Entry<String, ParamValue> entry : nodeValues.entrySet())
        {
            ParamValue value = entry.getValue();

            if (value.isIgnored())
                continue;

            if (json == null)
                json = CoreUtil.MAPPER.createObjectNode();

            // For the key a/b[1]/c, names is a, b[1], c: a becomes an object, b becomes an array
            // padded to two empty objects, and c is then set on the second object, giving
            // {a:{b:[{},{c:…}]}}.
            String[] names = StringUtils.split(entry.getKey(), '/');
            ObjectNode node = json;

            for (int j = 0; j < names.length; j++)
            {
                String name = names[j];
                int index = -1;

                // Check for array index
                if (name.matches("^.*\\[[0-9]+\\]$"))
                {
                    // A trailing [n] is split off into index; only segments before the last are
                    // walked below, and the last segment is used as the key exactly as written.
                    int pos = name.lastIndexOf('[');
                    index = Integer.parseInt(name.substring(pos + 1, name.length() - 1));
                    name = name.substring(0, pos);
                }

                if (j < names.length - 1)
                {
                    // see if we already have a node at this point
                    if (node.has(name))
                    {
                        if (index >= 0)
                        {
                            // An existing entry under this name is cast to ArrayNode, so keys that
                            // share a segment must agree on whether that segment carries an index.
                            ArrayNode array = (ArrayNode) node.get(name);

                            // Pads the array with empty objects until the index exists; for
                            // example, index 2 on an empty array adds three objects.
                            while (array.size() <= index)
                                array.add(CoreUtil.MAPPER.createObjectNode());

                            node = (ObjectNode) array.get(index);
                        }
                        else
                        {
                            node = (ObjectNode) node.get(name);
                        }
                    }
                    else
                    {
                        if (index >= 0)
                        {
                            ArrayNode array = CoreUtil.MAPPER.createArrayNode();
                            node.set(name, array);

                            while (array.size() <= index)
                                array.add(CoreUtil.MAPPER.createObjectNode());

                            node = (ObjectNode) array.get(index);
                        }
                        else
                        {
                            ObjectNode n = CoreUtil.MAPPER.createObjectNode();
                            node.set(name, n);
                            node = n;
                        }
                    }
                }
            }

            // Modes 1 and -1 write a single value; any other mode writes every collected value as
            // a JSON array of strings.
            if (value.mode == 1 || value.mode == -1)
            {
                putValue(node, names[names.length - 1], value);
            }
            else
            {
                ArrayNode array = CoreUtil.MAPPER.createArrayNode();

                for (String val : value.values)
                    array.add(val);

                node.set(names[names.length - 1], array);
            }
        }

        return json;
    }

    protected void putValue(ObjectNode node, final String key, final ParamValue value)
    {
        if (value == null)
            return;

        // Numeric columns go through ObjectNode.put. Other values go in as a RawValue, whose text
        // is written into the serialized JSON exactly as it stands, with no quotes or escaping
        // added.
        if (value.getColumn().isNumeric())
            node.put(key, value.value);
        else
            node.putRawValue(key, new RawValue(value.value));
    }

    @Override
    public void visit(QueryList node)
    {
        // Visits each element in index order, so a statement node clears the maps for every node
        // that follows it.
        for (int i = 0; i < node.size(); i++)
            node.get(i).accept(this);
    }

    @Override
    public void visit(QueryBegin node)
    {
        // Each statement node clears both maps, so expand then adds no headers and builds no JSON
        // body.
        nodeValues = null;
        stringValues = null;
    }

    @Override
    public void visit(FilterNode node)
    {
        Attribute field = node.getField().getColumn();
        RestColumn column = (RestColumn) field.getExtension();

        String name = column.getFilterValue(node.getTag());

        // A lookup under EQUAL falls back to the name configured for IN.
        if (name == null && node.getTag() == Predicate.EQUAL)
            name = column.getFilterValue(Predicate.IN);

        if (name == null)
            return;

        // A null value returns early, so the parameter keeps the default that expand gave it.
        Object value = node.getValues(context, column.getFilterFlags());

        if (value == null)
            return;

        String format = null;
        
        // A name may carry a format after its first comma; for example, start,fmt gives the name
        // start and the format fmt for ValueFormatter.
        int pos = name.indexOf(',');

        if (pos > -1)
        {
            format = name.substring(pos + 1);
            name = name.substring(0, pos);
        }
        
        String text = ValueFormatter.formatValue(field.getTypeCode(), value, format, false);
        // Body parameters are checked first; otherwise only a header key that already exists is
        // overwritten, so filters never add new headers.
        ParamValue parameter = nodeValues.get(name);

        if (parameter == null)
        {
            if (stringValues.containsKey(name))
                stringValues.put(name, text);
        }
        else
            parameter.addValue(text);
        
        node.getField().accept(this);
    }
    
    @Override
    public void visit(SetNode set)
    {
    	Attribute field = set.getField().getColumn();
        RestColumn column = (RestColumn) field.getExtension();
        String name = resolveName(column, set.getTag());

        if (name == null)
            return;

        Object[] values = set.getValues(context, column.getFilterFlags());

        // A set with no values returns early and leaves its parameter unchanged.
        if (values == null || values.length == 0)
            return;
        
        String format = null;
        
        int pos = name.indexOf(',');

        if (pos > -1)
        {
            format = name.substring(pos + 1);
            name = name.substring(0, pos);
        }

        // Unlike FilterNode, a set has no header fallback: the name must be a body parameter that
        // expand created, and each value is formatted and appended to it in order.
        ParamValue parameter = nodeValues.get(name);
        
        for (int i = 0; i < values.length; i++)
        	parameter.addValue(ValueFormatter.formatValue(field.getTypeCode(), values[i], format, false));
        
        set.getField().accept(this);
    }

    @Override
    public void visit(QueryCommit node)
    {
        nodeValues = null;
        stringValues = null;
    }

    @Override
    public void visit(QueryDelete node)
    {
        nodeValues = null;
        stringValues = null;
    }

    @Override
    public void visit(QueryInsert node)
    {
        nodeValues = null;
        stringValues = null;
    }

    @Override
    public void visit(QueryUpdate node)
    {
        nodeValues = null;
        stringValues = null;
    }
    
    @Override
    public void visit(NullFlagNode node)
    {
        RestColumn column = (RestColumn) node.getField().getExtension();

        // Only null-type columns respond; their starting value of false becomes true.
        if (!column.getType().isNull())
            return;

        String name = resolveName(column, Predicate.EQUAL);

        if (name == null)
            return;

        // Drops any format suffix after the comma so the lookup uses the same key as FilterNode.
        int i = name.indexOf(',');

        if (i > -1)
            name = name.substring(0, i);

        // Body parameters are checked first, as in FilterNode; otherwise only a header that
        // already exists is set to true.
        ParamValue parameter = nodeValues.get(name);

        if (parameter == null)
        {
            if (stringValues.containsKey(name))
                stringValues.put(name, Boolean.TRUE.toString());
        }
        else
        {
            parameter.addValue(Boolean.TRUE.toString());
        }
    }

    @Override
    public void visit(QueryRollback node)
    {
        nodeValues = null;
        stringValues = null;
    }

}
