package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.PageRequest;
import com.ellefen.autorestphoenix.api.core.TraceLog;
import com.ellefen.autorestphoenix.api.data.DataValue;
import com.ellefen.autorestphoenix.api.data.RowSet;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.query.Query;

import java.io.BufferedReader;

/**
 * Reads a query's rows from JSON responses as a stream of characters: it fetches the responses
 * page by page, parses one row at a time into its fields, and maps the fields to the query's
 * columns. A child reader reads the rows nested in its parent's current row.
 */
public abstract class JsonRowReader implements ResultCursor
{
    private final Query node;

    protected final Connection2 context;
    protected final RequestChain chain;
    protected final TraceLog tracer;

    /**
     * True for the top reader, which pages.
     */
    protected boolean paged;
    protected boolean isChild;
    protected JsonRowReader[] children;

    /**
     * One-shot marks: set when the paging reports the page size, the total rows or the total
     * pages, and cleared when the next response applies what it reported.
     */
    protected String etag;
    protected String lastModified;
    protected String contentMd5;

    protected int rowInPage;
    protected boolean emptyResult;
    protected int totalRows;
    protected int rowsWanted;
    protected Integer pageSize;

    /**
     * The reader of the current response and its position.
     */
    protected BufferedReader reader;
    protected int line;
    protected int column;
    protected int offset;
    protected int pushedBack;
    protected int prevLine;
    protected boolean pushedBackFlag;

    protected JsonRowReader(Query node, Connection2 context, RequestChain chain) {
        this.node = node;
        this.context = context;
        this.chain = chain;
        this.tracer = context.loadLog;
    }

    /**
     * The query this reader reads.
     */
    protected Query getNode() {
        return node;
    }

    protected TableNode getTable() {
        return (TableNode) node.getMetadata().getRoot();
    }

    protected abstract boolean supportsPaging();

    /**
     * The request for the next page, or null when no page follows.
     */
    protected abstract PageRequest nextRequest() throws PhoenixException;

    protected abstract boolean isSeekable();

    protected abstract boolean isPositional();

    /**
     * Reads the next row into the current row; false at the end.
     */
    protected abstract boolean readNext() throws PhoenixException;

    /**
     * 1 when the rows are the first array or object of a response whatever its path (child
     * readers), else 0.
     */
    public int getScanMode() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * 1 when the response's page size, total rows and total pages are read (a top reader paging by
     * page number or offset), else 0.
     */
    public int getPagingMode() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The next response (a ResponseFile), or null when there is none.
     */
    protected Object createSource() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The page the next request is for.
     */
    protected PageState getPageState() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    protected void setRowLimit(int limit) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The retry count of the connection, at least 1.
     */
    protected int getRetry() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Applies a position the response reported: the row the paging is at, and the row count.
     */
    protected void seekTo(int position, int rows) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Reads the next non-blank character, which must be the one given.
     */
    protected void expect(char c) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The next non-blank character without reading it, or -1 at the end.
     */
    protected int peekChar() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Reads the next non-blank character when it is the one given.
     */
    protected boolean consume(char c) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Reads the next character, or the next non-blank one; -1 at the end.
     */
    protected int nextToken(boolean skipBlanks) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Puts the '{' just found back, so that the row is read from its start.
     */
    protected void parseObject() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    protected RowSet newRowSet() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Reads one "name": value field.
     */
    protected DataValue readField() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Reads one bare value of the column's type (an array element).
     */
    protected DataValue readTypedField(MetadataColumn element) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    protected void raiseError(int code) {
        throw ErrorFactory.create(code);
    }

    protected void raiseError(int code, String arg) {
        throw ErrorFactory.create(code, arg);
    }

    protected void raiseError(int code, String expected, String found) {
        throw ErrorFactory.create(code, expected, found);
    }

    @Override
    public boolean next() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    @Override
    public Object getValue(int column) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    @Override
    public ResultCursor getChild(int index) {
        return children[index];
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
