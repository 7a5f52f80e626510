package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.ColumnInfo;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.JsonRowReader;
import com.ellefen.autorestphoenix.api.PhoenixException;
import com.ellefen.autorestphoenix.api.ResponseFile;
import com.ellefen.autorestphoenix.api.core.PagingType;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.PageRequest;
import com.ellefen.autorestphoenix.api.core.PagingHelper;
import com.ellefen.autorestphoenix.api.core.ResourceStream;
import com.ellefen.autorestphoenix.api.data.DataValue;
import com.ellefen.autorestphoenix.api.data.RowSet;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.query.Query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

/** 
 * Reads rows from REST API responses. This file works individually on
 * children (detail-rows but also paged data navigation) rows.
 */
public class PagedRowReader
    extends JsonRowReader
{

    /** Finds the position of the rows in a response. */
    private JsonPathScanner pathScanner;

    /** Path to the rows within the response, or null. */
    private String resultsPath;

    /** true if the rows are in a JSON array. */
    private boolean rootIsArray;

    /** Paging configuration for this node. */
    private PaginationInfo config;

    /** Paging helper. */
    private final PagingHelper positioner;

    /** true if there are no more rows in the result. */
    private boolean queryCompleted;

    /** Page number to seek to when the next file is opened. */
    private int pendingPage = -1;

    /** The actual file being processed. */
    private ResponseFile currentFile;

    /** When false, no further page is requested. */
    private Boolean hasMore = null;

    /** Page size to apply when the next file is opened. */
    private int savedRowsWanted = 0;

    /** Row offset to seek to when the next file is opened. */
    private int seekOffset = -1;

    /** true if the table reads nested rows. */
    private boolean nested;

    /*
     * Column extensions cached from the query.
     */
    protected ColumnInfo[] columns;

    /*
     * The single list column, when the table consists only of that column.
     */
    private MetadataColumn listMetadata;

    protected String[] columnNames;

    /** true when positioned at the start of a row. */
    private boolean atRowStart = true;

    /**
     * true will be set true when there are no more rows in the current physical
     * file.
     */
    private boolean noMoreRows = false;

    /**
     * Constructor for paged/first level reader
     * 
     * @param mQuery The query being processed.
     * @param context The adapter context.
     * @param chain The request chain.
     */
    public PagedRowReader(Query mQuery, RestConnection context, PagedRequestChain chain)
    {
        // Top-level reader. It alone pages, and it builds one child reader for each child node of
        // the query.
        super(mQuery, context, chain);

        paged = true;
        pathScanner = new JsonPathScanner();

        /*
         * Remember the column when the table consists of a single list column.
         */
        if (mQuery.getMetadata().getColumns().size() == 1)
        {
            // listMetadata is set only when the single column is a list whose node kind is LIST.
            // readRow then reads one bare element per row instead of an object.
            if (mQuery.getMetadata().getColumns().get(0).isList())
            {
                MetadataNode columnNode = mQuery.getMetadata().getColumns().get(0);
                if (columnNode.getKind() == MetadataKind.LIST)
                    listMetadata = mQuery.getMetadata().getColumns().get(0);
            }
        }

        int columnCount = mQuery.getColumnCount();
        columns = new ColumnInfo[columnCount];

        for (int i = 0; i < columnCount; i++)
            columns[i] = (ColumnInfo) mQuery.getColumn(i).getExtension();

        // Paging settings on the chain take precedence; the adapter's mapping is the fallback.
        this.config = (PaginationInfo) chain.getConfig().getValue();

        if (this.config == null)
            config = ((RestAdapter) context.getMetadata().getAdapter()).getMapping();

        // A null, empty or "/" path means the rows sit at the response root and becomes null. "."
        // is kept as it is. Any other path becomes '/' followed by the path trimmed of '/'.
        String source = chain.getPath();

        if (source == null || source.isEmpty() || "/".equals(source))
            resultsPath = null;
        else
        {
            if (".".equals(source))
                resultsPath = ".";
            else
                resultsPath = '/' + CoreUtil.trim(source, '/');
        }

        paged = true;

        // These quoted values act as one-shot flags. openFile clears each one on the first file it
        // opens, applying savedRowsWanted, seekOffset and pendingPage respectively. The
        // pageSizeMark is set only when the paging type is not NONE.
        if (config != null && config.getPageSizeElement() != null && config.getType() != PagingType.NONE)
        {
            pageSizeMark = '"' + config.getPageSizeElement() + '"';
        }
        if (config != null && config.getTotalRowsElement() != null)
        {
            totalRowsMark = '"' + config.getTotalRowsElement() + '"';
        }
        if (config != null && config.getTotalPagesElement() != null)
        {
            totalPagesMark = '"' + config.getTotalPagesElement() + '"';
        }

        positioner = new PagingHelper(context, this, mQuery, chain);

        // Setup for first read.
        currentFile = (ResponseFile) createSource();
        // Starts at -1 so the first successful read makes rowInPage 0.
        rowInPage = -1;
        this.columnNames = null;

        // With no source the reader starts completed and empty. A source without a stream starts
        // completed but not empty.
        if (currentFile == null)
        {
            queryCompleted = true;
            emptyResult = true;
        }
        else
        {
            queryCompleted = currentFile.getStream() == null;
            emptyResult = false;
        }

        this.nested = ((RestTableNode) getTable()).isChunked();

        // Now initialize child readers.
        children = new PagedRowReader[getNode().getChildCount()];

        // Each child recursively builds its own children, and every level passes this top-level
        // reader as the parent.
        for (int i = 0; i < children.length; i++)
            children[i] = new PagedRowReader(getNode().getChild(i), (RestConnection) this.context, this);
    }

    /**
     * Constructor for child (or second level) reader
     * 
     * @param mQuery The query being processed.
     * @param context The adapter context.
     * @param parent The parent reader.
     */
    private PagedRowReader(Query mQuery, RestConnection context, PagedRowReader parent)
    {
        // Child readers never page. They share the top-level chain, because grandchildren also
        // receive the top-level parent.
        super(mQuery, context, parent.chain);

        children = new PagedRowReader[getNode().getChildCount()];
        isChild = true;
        paged = false;
        positioner = new PagingHelper(context, this, mQuery, this.chain);

        for (int i = 0; i < children.length; i++)
            children[i] = new PagedRowReader(getNode().getChild(i), context, parent);
    }

    /**
     * Paging is reported only for the top-level reader, and only when the table's paging type is
     * neither NONE nor TOKEN.
     */
    @Override
    protected boolean supportsPaging()
    {
        // Only supported on primary nodes.
        if (!paged)
            return false;

        PagingType type = ((RestTableNode) getTable()).getPagingFormat().getType();

        if (type == PagingType.NONE || type == PagingType.TOKEN)
            return false;

        return true;
    }

    @Override
    protected PageRequest nextRequest() throws PhoenixException
    {
        // hasMore stays null until setHasMore is called; only an explicit false stops further page
        // requests.
        if (hasMore != null && !hasMore)
            return null;

        return positioner.nextPageRequest(getPageState());
    }

    @Override
    protected boolean isSeekable()
    {
        return true;
    }

    @Override
    protected boolean isPositional()
    {
        return true;
    }

    /**
     * Returns the paging configuration.
     * 
     * @return PaginationInfo the paging configuration
     */
    final PaginationInfo getConfig()
    {
        return config;
    }

    final String getResultsPath()
    {
        return resultsPath;
    }

    final boolean isIdentity()
    {
        return chain.isIdentity();
    }

    /**
     * Reads the next row, requesting further pages as needed.
     * 
     * @exception PhoenixException exception
     * @return boolean true if record was successfully read, false if
     *         there are no more rows.
     */
    @Override
    protected boolean readNext() throws PhoenixException
    {
        if (tracer.isEnabled())
        {
            tracer.clear();
            tracer.put("queryCompleted", queryCompleted);
            tracer.put("totalRows", totalRows);
            tracer.put("rowsWanted", rowsWanted);
            tracer.put("rowInPage", rowInPage);
            tracer.put("line", line);
            tracer.put("column", column);
            tracer.log(Level.FINER, "readNativeRow");
        }

        // Stops only once totalRows exceeds rowsWanted; equal counts still read on.
        if (totalRows > rowsWanted)
        {
            queryCompleted = true;
            return false;
        }

        // Each pass tries the open response first. Then, for non-identity chains, it tries a
        // freshly created source, and finally it asks the positioner for the next page. The loop
        // ends with a row, or with false once the chain has no further request.
        while (true)
        {
            // Iterative paged read loop.
            boolean read = prepareRow();

            if (read)
            {
                rowInPage++;
                return true;
            }

            // Fewer rows than a page and no next link: the query is complete.
            queryCompleted = ((rowInPage + 1) < pageSize.intValue()) && (chain.getNextPageToken() == null);

            if (!queryCompleted)
            {
                // Always reset to first row on second page.
                rowInPage = -1;
                noMoreRows = false;

                if (!chain.isIdentity())
                {
                    currentFile = (ResponseFile) createSource();
                    read = currentFile != null ? prepareRow() : false;

                    if (read)
                    {
                        rowInPage++;
                        return true;
                    }
                }
            }

            // Get the next page.
            if (reader != null)
                closeFile();

            if (!((PagedRequestChain) chain).advance())
                return false;

            // Advances by the rows still wanted: rowsWanted 500 and totalRows 120 gives 380.
            positioner.advance(0, rowsWanted - totalRows);
            // getRetry must be non-zero. A retry of 5 gives a limit of 429496729.
            setRowLimit(Integer.MAX_VALUE / getRetry());
            currentFile = (ResponseFile) createSource();
            noMoreRows = false;
        }

    }

    /**
     * Reads a row from the current response.
     * 
     * @exception PhoenixException exception
     * @return boolean true if record was successfully read, false if
     *         there are no more rows.
     */
    protected boolean prepareRow() throws PhoenixException
    {
        if (tracer.isEnabled())
        {
            tracer.clear();
            tracer.put("positionedOnStartOfRow", atRowStart);
            tracer.put("noMoreRows", noMoreRows);
            tracer.put("identity", chain.isIdentity());
            tracer.put("line", line);
            tracer.put("column", column);
            tracer.log(Level.FINER, "readNativeRowImpl");
        }
    
        // Stays set after closeFile until readNext starts a new source.
        if (noMoreRows)
            return false;

        // An open reader is first moved past the previous row; a newly opened file is already
        // positioned on its first row.
        if (reader != null)
        {
            if (!seekNextRow())
                return false;
        }

        /*
         * Open the file if not already open. No need to re-open the file we
         * just need to move the file pointer.
         */
        if (reader == null)
        {
            if (!openFile())
                return false;
        }

        if (atRowStart)
        {
            readRow();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false when the file or stream is missing, and also when an array root holds no rows.
     * Otherwise it locates the rows, applies any one-shot repositioning, and leaves the reader at
     * the start of the first row.
     */
    private final boolean openFile() throws PhoenixException
    {
        if (tracer.isEnabled())
        {
            tracer.clear();
            tracer.log(Level.FINER, "openFile");
        }

        if (currentFile == null)
            return false;

        ResourceStream stream = currentFile.getStream();

        if (stream == null)
            return false;

        if (tracer.isEnabled())
        {
            tracer.clear();
            tracer.log(CoreUtil.stripChars(stream.toString(), "\t\n\r"));
            tracer.log(Level.FINER, "openFile");
        }
        /*
         * Locate the rows within the response.
         */
        int[] position;

        try
        {
            position = pathScanner.locateResults(this, stream);
        }
        catch (IOException e)
        {
            throw ErrorFactory.wrap(e);
        }

        // When a list column's rows start with '[', rootIsArray keeps its earlier value, so the
        // bracket is not consumed as an array of objects.
        if (listMetadata == null || position[3] != '[')
            rootIsArray = position[3] == '[';

        // Reposition
        boolean repositioned = false;

        if (pageSizeMark != null)
        {
            // Adjusts the page size by the difference: pageSize 100 and savedRowsWanted 25 adjusts
            // by -75.
            if (this.savedRowsWanted > 0 && this.savedRowsWanted != pageSize.intValue())
            {
                positioner.adjustPageSize((-pageSize.intValue()) + this.savedRowsWanted);
                pageSize = this.savedRowsWanted;
                repositioned = true;
            }

            pageSizeMark = null;
        }

        if (totalRowsMark != null)
        {
            if (seekOffset >= 0)
            {
                repositioned = true;
                positioner.seek(seekOffset);
            }

            totalRowsMark = null;
        }

        if (totalPagesMark != null)
        {
            if (pendingPage >= 0)
            {
                repositioned = true;
                // Pages count from zero: page 3 with pageSize 50 seeks to row 150.
                seekOffset = (pendingPage * pageSize.intValue());
                pendingPage = -1;
                positioner.seek(seekOffset);
            }

            totalPagesMark = null;
        }

        if (repositioned)
            seekTo(positioner.current(), seekOffset);

        reader = new BufferedReader(new InputStreamReader(stream, CoreUtil.CHARSET));
        line = position[0];
        column = position[1];
        offset = position[2];
        // Clears pushback state so nothing from a previous file is replayed.
        pushedBack = 0;
        prevLine = 0;
        pushedBackFlag = false;

        atRowStart = true;

        if (rootIsArray)
        {
            expect('[');

            while (true)
            {
                int c = peekChar();

                switch (c)
                {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                        continue;

                    case -1:
                    case ']':
                        closeFile();
                        return false;

                    case '{':
                        parseObject();
                        return true;

                    default:
                        raiseError(9949, "{", Character.toString(c));
                }
            }

        }

        return true;

    }

    /**
     * After this call prepareRow returns false until readNext opens a new source.
     */
    private final void closeFile()
    {
        noMoreRows = true;
        atRowStart = false;

        CoreUtil.closeQuietly(reader);
        reader = null;
    }

    /**
     * Must be called at the start of a row. Object fields fill the row in order from index 0. A
     * list column reads exactly one typed element per row.
     */
    private final void readRow()
    {
        if (tracer.isEnabled())
        {
            tracer.clear();
            tracer.put("positionedOnStartOfRow", atRowStart);
            tracer.put("noMoreRows", noMoreRows);
            tracer.put("line", line);
            tracer.put("column", column);
            tracer.log(Level.FINER, "readRow");
        }

        DataValue value = null;
        if (listMetadata == null)
        	expect('{');


        final RowSet row = newRowSet();
        int index = 0;

        if (!consume('}'))
        {
            do
            {
            	if(listMetadata == null)
        			value = this.readField();
        		else
        			value = this.readTypedField(listMetadata.getElement());
            	
                row.put(index++, value);
            } while (listMetadata == null && consume(','));

        	if(listMetadata == null)
        		expect('}');
        }

        atRowStart = false;
    }

    /**
     * Skips past the row just read to the start of the next one. At the end of the rows it closes
     * the file and returns false. Any character the row layout does not allow raises 9953.
     */
    private final boolean seekNextRow()
    {
        if (atRowStart)
            return true;

        atRowStart = true;

        while (true)
        {
            final int ch = nextToken(false);
            switch (ch)
            {
                case -1:
                    if (!nested && rootIsArray)
                    {
                        raiseError(9952);
                        break;
                    }

                    closeFile();
                    return false;

                case '}':
                {
                    if (!rootIsArray)
                    {
                        closeFile();
                        return false;
                    }

                    break;
                }

                case ',':
                {
                    if (rootIsArray && !nested)
                        continue;

                    break;
                }

                case ' ':
                case 9:
                case 10:
                case 13:
                    continue;

                case ']':
                {
                    if (rootIsArray)
                    {
                        // Nested path: look for more rows under the parent path.
                        if (resultsPath != null)
                        {
                            // A path of two or more segments, such as "/a/items", splits into more
                            // than two parts. In that case another rows array is searched for
                            // under "/a/" before giving up.
                            final String[] parts = resultsPath.split("/"); //$NON-NLS-1$
                            if (parts.length > 2)
                            {
                                try
                                {
                                    int index = resultsPath.lastIndexOf('/');
                                    String uri = resultsPath.substring(0, index + 1);

                                    int[] position = pathScanner.locateResultsAt(uri, resultsPath, line, column, offset, reader);

                                    // position[3] is -1 when no further array was found.
                                    if (position[3] != -1)
                                    {
                                        line = position[0];
                                        column = position[1];
                                        offset = position[2];
                                        return true;
                                    }
                                }
                                catch (final IOException e)
                                {
                                    throw ErrorFactory.wrap(e);
                                }
                            }
                        }

                        closeFile();
                        return false;
                    }

                    break;
                }

                case '{':
                {
                    if (!rootIsArray && !nested)
                        break;

                    /* Seek to where the open brace was found. */
                    parseObject();
                    return true;
                }
            }

            raiseError(9953, Character.toString((char) ch));
        }
    }

    final void setNextPageToken(String value)
    {
        chain.setNextPageToken(value);
    }

    /**
     * false stops nextRequest from issuing more pages; true only lifts that stop.
     */
    final void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    /**
     * savedRowsWanted, seekOffset and pendingPage take effect only on the next openFile. Each
     * applies only if the matching pageSizeMark, totalRowsMark or totalPagesMark value was set in
     * the constructor.
     */
    final void setSavedRowsWanted(int value)
    {
        savedRowsWanted = value;
    }

    final void setSeekOffset(int value)
    {
        seekOffset = value;
    }

    final void setPendingPage(int value)
    {
        pendingPage = value;
    }

}
