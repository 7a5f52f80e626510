package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.UrlBuilder;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.Disjunction;
import com.ellefen.autorestphoenix.api.query.FilterNode;
import com.ellefen.autorestphoenix.api.query.FunctionFilter;
import com.ellefen.autorestphoenix.api.query.NullFlagNode;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.QueryVisitor;
import com.ellefen.autorestphoenix.api.query.SetNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the GET requests for a condition: values of columns with filter names become query
 * parameters (one request per value of an IN list on a column without an "#in" name, and one per
 * term of an OR of equalities on one column), and header columns become headers.
 */
public class GetRequestExpander extends QueryVisitor implements RequestExpander
{
    private final RestConnection context;

    /**
     * The requests built so far; each term of the condition applies to all of them.
     */
    private List<RestRequest> requests;

    public GetRequestExpander(RestConnection context) {
        this.context = context;
    }

    /**
     * Header columns start with their default value ("false" for a flag column); the terms of
     * the condition then set parameters and headers on copies of the request.
     */
    @Override
    public List<UrlBuilder> expand(UrlBuilder request, PagedRequestChain chain, Predicate predicate) {
        RestRequest first = new RestRequest((RestRequest) request);
        for (Attribute field : chain.getQuery().getMetadata().getFields()) {
            RestColumn column = (RestColumn) field.getExtension();
            if (column.isHeader()) {
                String value = column.getType() != null && column.getType().isNull() ? "false" : column.getDefaultValue();
                if (value != null) {
                    first.addHeader(nameOf(column, Predicate.EQUAL), value);
                }
            }
        }
        requests = new ArrayList<RestRequest>();
        requests.add(first);
        if (predicate != null) {
            predicate.accept(this);
        }
        return new ArrayList<UrlBuilder>(requests);
    }

    /**
     * A filter whose operator has a name on its column sets that parameter (or header).
     */
    @Override
    public void visit(FilterNode node) {
        Attribute field = node.getField().getColumn();
        RestColumn column = (RestColumn) field.getExtension();
        String name = column.getFilterValue(node.getTag() == Predicate.JOIN_EQUAL ? Predicate.EQUAL : node.getTag());
        if (name == null && node.getTag() == Predicate.EQUAL) {
            name = column.getFilterValue(Predicate.IN);
        }
        Object value = name == null ? null : node.getValues(context, column.getFilterFlags());
        if (value != null) {
            apply(requests, field, column, name, new Object[] { value });
        }
    }

    /**
     * An IN list sets the "#in" parameter to the values separated by commas; on a column with
     * only an "#eq" name each value gets a request of its own.
     */
    @Override
    public void visit(SetNode node) {
        Attribute field = node.getField().getColumn();
        RestColumn column = (RestColumn) field.getExtension();
        String name = column.getFilterValue(Predicate.IN);
        if (name != null) {
            Object[] values = node.getValues(context, column.getFilterFlags());
            if (values != null && values.length > 0) {
                apply(requests, field, column, name, values);
            }
            return;
        }
        name = column.getFilterValue(Predicate.EQUAL);
        Object[] values = name == null ? null : node.getValues(context, column.getFilterFlags() | 128);
        if (values != null && values.length > 0) {
            requests = expand(requests, field, column, name, values);
        }
    }

    @Override
    public void visit(Disjunction node) {
        Predicate[] terms = new Predicate[node.getTermCount()];
        for (int i = 0; i < terms.length; i++) {
            terms[i] = node.getTerm(i);
        }
        visitEqualities(terms);
    }

    @Override
    public void visit(FunctionFilter node) {
        Predicate[] terms = new Predicate[node.getArgumentCount()];
        for (int i = 0; i < terms.length; i++) {
            terms[i] = node.getArgument(i);
        }
        visitEqualities(terms);
    }

    /**
     * A flag column the condition names is sent as "true".
     */
    @Override
    public void visit(NullFlagNode node) {
        Attribute field = node.getField();
        RestColumn column = (RestColumn) field.getExtension();
        String name = nameOf(column, Predicate.EQUAL);
        if (column.getType() != null && column.getType().isNull() && (column.isHeader() || column.getFilterValue(Predicate.EQUAL) != null)) {
            for (RestRequest request : requests) {
                if (column.isHeader()) {
                    request.addHeader(name, Boolean.TRUE.toString());
                } else {
                    request.setParameter(name, Boolean.TRUE.toString());
                }
            }
        }
    }

    /**
     * Equalities on one column with an "#eq" name: one request per value. Any other OR is left
     * to the rows.
     */
    private void visitEqualities(Predicate[] terms) {
        Attribute field = null;
        Object[] values = new Object[terms.length];
        for (int i = 0; i < terms.length; i++) {
            if (!(terms[i] instanceof FilterNode) || terms[i].getTag() != Predicate.EQUAL && terms[i].getTag() != Predicate.JOIN_EQUAL) {
                return;
            }
            FilterNode term = (FilterNode) terms[i];
            Attribute column = term.getField().getColumn();
            if (field != null && column != field) {
                return;
            }
            field = column;
            values[i] = term.getValues(context, ((RestColumn) field.getExtension()).getFilterFlags());
            if (values[i] == null) {
                return;
            }
        }
        RestColumn column = field == null ? null : (RestColumn) field.getExtension();
        if (column != null && column.getFilterValue(Predicate.EQUAL) != null) {
            requests = expand(requests, field, column, column.getFilterValue(Predicate.EQUAL), values);
        }
    }

    /**
     * A copy of each request per distinct value, the value set on it.
     */
    private List<RestRequest> expand(List<RestRequest> from, Attribute field, RestColumn column, String name,
                                     Object[] values) {
        Map<String, Object> distinct = new LinkedHashMap<String, Object>();
        for (Object value : values) {
            distinct.put(String.valueOf(value), value);
        }
        List<RestRequest> result = new ArrayList<RestRequest>();
        for (RestRequest request : from) {
            for (Object value : distinct.values()) {
                RestRequest copy = new RestRequest(request);
                List<RestRequest> one = new ArrayList<RestRequest>(1);
                one.add(copy);
                apply(one, field, column, name, new Object[] { value });
                if (field.getDefinition().isRetained()) {
                    copy.setAttribute(field, value);
                }
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * Sets the formatted values (a "name,format" name gives the date format) as the parameter, or
     * as the header of a header column; a list is sent separated by commas.
     */
    private static void apply(List<RestRequest> to, Attribute field, RestColumn column, String name, Object[] values) {
        String format = null;
        int pos = name.indexOf(',');
        if (pos > -1) {
            format = name.substring(pos + 1);
            name = name.substring(0, pos);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(ValueFormatter.formatValue(field.getTypeCode(), values[i], format, false));
        }
        for (RestRequest request : to) {
            if (column.isHeader()) {
                request.addHeader(name, text.toString());
            } else {
                request.setParameter(name, text.toString());
            }
        }
    }

    /**
     * The name the column's operator is sent under, else the column's name.
     */
    private static String nameOf(RestColumn column, int tag) {
        String name = column.getFilterValue(tag);
        return name == null ? column.getName() : name;
    }
}
