package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A read of one table: the columns wanted, the condition on them, and the child queries that read
 * the rows nested in each row.
 */
public class Query
{
    private final QuerySource source;
    private final List<Attribute> columns;
    private final Predicate predicate;
    private final List<Query> children = new ArrayList<Query>();

    /**
     * @param predicate the condition, or null
     */
    public Query(MetadataTable table, List<Attribute> columns, Predicate predicate) {
        this.source = new QuerySource(table);
        this.columns = columns;
        this.predicate = predicate;
    }

    public void addChild(Query child) {
        children.add(child);
    }

    public QuerySource getSource() {
        return source;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Attribute getColumn(int index) {
        return columns.get(index);
    }

    /**
     * The table (or complex column) read.
     */
    public MetadataTable getMetadata() {
        return source.getNode();
    }

    public int getChildCount() {
        return children.size();
    }

    public Query getChild(int index) {
        return children.get(index);
    }
}
