package com.ellefen.autorestphoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The paging settings of the catalog or of one table: the request parameters that carry the page,
 * the response elements that tell about it, and the page size limit. A table's settings inherit
 * every value they leave unset from the catalog's.
 */
public class PaginationBase
{
    /**
     * The settings as read from a configuration; null means unset.
     */
    public static class Settings
    {
        public Integer maxPageSize;
        public Integer firstPageNumber;
        public Integer firstRowNumber;
        public String pageSizeElement;
        public String pageSizeParameter;
        public String rowOffsetParameter;
        public String pageNumberParameter;
        public String nextPageParameter;
        public String totalRowsElement;
        public String totalPagesElement;
        public String nextPageElement;
        public String hasMoreElement;
        public String fieldListParameter;

        /**
         * True when no value is set.
         */
        public boolean isEmpty() {
            return maxPageSize == null && firstPageNumber == null && firstRowNumber == null
                && pageSizeElement == null && pageSizeParameter == null && rowOffsetParameter == null
                && pageNumberParameter == null && nextPageParameter == null && totalRowsElement == null
                && totalPagesElement == null && nextPageElement == null && hasMoreElement == null
                && fieldListParameter == null;
        }
    }

    /**
     * 0 means unset.
     */
    protected int maxPageSize;
    protected int firstPageNumber;
    protected int firstRowNumber;
    protected String pageSizeElement;
    protected String pageSizeParameter;
    protected String rowOffsetParameter;
    protected String pageNumberParameter;
    protected String nextPageParameter;
    protected String totalRowsElement;
    protected String totalPagesElement;
    protected String nextPageElement;
    protected String hasMoreElement;
    protected String fieldListParameter;

    /**
     * @param parent the settings unset values come from, or null
     */
    protected PaginationBase(PaginationBase parent, Settings settings) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * TOKEN with a next-page parameter, else OFFSET with a row-offset parameter, else PAGE with a
     * page-number parameter, else NONE.
     */
    public PagingType getType() {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * 0 without paging, 1 for TOKEN, 2 for PAGE and OFFSET.
     */
    public int getLevel() {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public String getFieldsParameter() {
        return fieldListParameter;
    }

    public String getPageParameter() {
        return pageNumberParameter;
    }

    /**
     * The number of the first page (added to the 0-based page).
     */
    public int getPageStart() {
        return firstPageNumber;
    }

    public String getPageSizeParameter() {
        return pageSizeParameter;
    }

    public String getOffsetParameter() {
        return rowOffsetParameter;
    }

    /**
     * The number of the first row (added to the 0-based offset).
     */
    public int getOffsetStart() {
        return firstRowNumber;
    }

    public String getTokenParameter() {
        return nextPageParameter;
    }

    /**
     * The response element saying whether more pages follow.
     */
    public String getEnabledPath() {
        return hasMoreElement;
    }

    /**
     * The response element holding the next page's token or link.
     */
    public String getQueryPath() {
        return nextPageElement;
    }

    /**
     * The response element giving the page size the service used.
     */
    public String getEtag() {
        return pageSizeElement;
    }

    /**
     * The response element giving the total number of rows.
     */
    public String getLastModified() {
        return totalRowsElement;
    }

    /**
     * The response element giving the total number of pages.
     */
    public String getContentMd5() {
        return totalPagesElement;
    }

    /**
     * The paging attributes of the current element; never null (empty when there are none).
     */
    public static Settings readXml(XMLStreamReader stream) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Writes the set values as attributes of the current element.
     */
    public void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }
}
