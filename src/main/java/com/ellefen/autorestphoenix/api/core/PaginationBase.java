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
        maxPageSize = settings.maxPageSize != null ? settings.maxPageSize : parent == null ? 0 : parent.maxPageSize;
        firstPageNumber = settings.firstPageNumber != null ? settings.firstPageNumber
            : parent == null ? 0 : parent.firstPageNumber;
        firstRowNumber = settings.firstRowNumber != null ? settings.firstRowNumber
            : parent == null ? 0 : parent.firstRowNumber;
        pageSizeElement = inherit(settings.pageSizeElement, parent == null ? null : parent.pageSizeElement);
        pageSizeParameter = inherit(settings.pageSizeParameter, parent == null ? null : parent.pageSizeParameter);
        rowOffsetParameter = inherit(settings.rowOffsetParameter, parent == null ? null : parent.rowOffsetParameter);
        pageNumberParameter = inherit(settings.pageNumberParameter, parent == null ? null : parent.pageNumberParameter);
        nextPageParameter = inherit(settings.nextPageParameter, parent == null ? null : parent.nextPageParameter);
        totalRowsElement = inherit(settings.totalRowsElement, parent == null ? null : parent.totalRowsElement);
        totalPagesElement = inherit(settings.totalPagesElement, parent == null ? null : parent.totalPagesElement);
        nextPageElement = inherit(settings.nextPageElement, parent == null ? null : parent.nextPageElement);
        hasMoreElement = inherit(settings.hasMoreElement, parent == null ? null : parent.hasMoreElement);
        fieldListParameter = inherit(settings.fieldListParameter, parent == null ? null : parent.fieldListParameter);
    }

    private static String inherit(String value, String parentValue) {
        return value != null ? value : parentValue;
    }

    /**
     * TOKEN with a next-page parameter, else OFFSET with a row-offset parameter, else PAGE with a
     * page-number parameter, else TOKEN with a next-page element, else NONE.
     */
    public PagingType getType() {
        if (nextPageParameter != null) {
            return PagingType.TOKEN;
        }
        if (rowOffsetParameter != null) {
            return PagingType.OFFSET;
        }
        if (pageNumberParameter != null) {
            return PagingType.PAGE;
        }
        return nextPageElement != null ? PagingType.TOKEN : PagingType.NONE;
    }

    /**
     * 0 without paging, 1 for TOKEN, 2 for PAGE and OFFSET.
     */
    public int getLevel() {
        switch (getType()) {
        case NONE:
            return 0;
        case TOKEN:
            return 1;
        default:
            return 2;
        }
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
    public String getHasMoreElement() {
        return hasMoreElement;
    }

    /**
     * The response element holding the next page's token or link.
     */
    public String getNextPageElement() {
        return nextPageElement;
    }

    /**
     * The response element giving the page size the service used.
     */
    public String getPageSizeElement() {
        return pageSizeElement;
    }

    /**
     * The response element giving the total number of rows.
     */
    public String getTotalRowsElement() {
        return totalRowsElement;
    }

    /**
     * The response element giving the total number of pages.
     */
    public String getTotalPagesElement() {
        return totalPagesElement;
    }

    /**
     * The paging attributes of the current element; never null (empty when there are none).
     */
    public static Settings readXml(XMLStreamReader stream) {
        Settings settings = new Settings();
        settings.maxPageSize = readInt(stream, "maxPageSize");
        settings.firstPageNumber = readInt(stream, "firstPageNumber");
        settings.firstRowNumber = readInt(stream, "firstRowNumber");
        settings.pageSizeElement = stream.getAttributeValue(null, "pageSizeElement");
        settings.pageSizeParameter = stream.getAttributeValue(null, "pageSizeParameter");
        settings.rowOffsetParameter = stream.getAttributeValue(null, "rowOffsetParameter");
        settings.pageNumberParameter = stream.getAttributeValue(null, "pageNumberParameter");
        settings.nextPageParameter = stream.getAttributeValue(null, "nextPageParameter");
        settings.totalRowsElement = stream.getAttributeValue(null, "totalRowsElement");
        settings.totalPagesElement = stream.getAttributeValue(null, "totalPagesElement");
        settings.nextPageElement = stream.getAttributeValue(null, "nextPageElement");
        settings.hasMoreElement = stream.getAttributeValue(null, "hasMoreElement");
        settings.fieldListParameter = stream.getAttributeValue(null, "fieldListParameter");
        return settings;
    }

    private static Integer readInt(XMLStreamReader stream, String name) {
        String text = stream.getAttributeValue(null, name);
        return text == null ? null : Integer.valueOf(text);
    }

    /**
     * Writes the set values as attributes of the current element.
     */
    public void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        writeInt(stream, "maxPageSize", maxPageSize);
        writeInt(stream, "firstPageNumber", firstPageNumber);
        writeInt(stream, "firstRowNumber", firstRowNumber);
        writeText(stream, "pageSizeElement", pageSizeElement);
        writeText(stream, "pageSizeParameter", pageSizeParameter);
        writeText(stream, "rowOffsetParameter", rowOffsetParameter);
        writeText(stream, "pageNumberParameter", pageNumberParameter);
        writeText(stream, "nextPageParameter", nextPageParameter);
        writeText(stream, "totalRowsElement", totalRowsElement);
        writeText(stream, "totalPagesElement", totalPagesElement);
        writeText(stream, "nextPageElement", nextPageElement);
        writeText(stream, "hasMoreElement", hasMoreElement);
        writeText(stream, "fieldListParameter", fieldListParameter);
    }

    private static void writeInt(XMLStreamWriter stream, String name, int value) throws XMLStreamException {
        if (value != 0) {
            stream.writeAttribute(name, Integer.toString(value));
        }
    }

    private static void writeText(XMLStreamWriter stream, String name, String value) throws XMLStreamException {
        if (value != null) {
            stream.writeAttribute(name, value);
        }
    }
}
