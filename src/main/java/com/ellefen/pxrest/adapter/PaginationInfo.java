/*
 * Builds pagination settings for the adapter from a JSON options node and writes them back out as
 * JSON. The two-argument constructor parses each recognised '#' option into a
 * PaginationBase.Settings and passes it, with the parent, to PaginationBase. The other constructor
 * takes ready-made settings with no parent. writeChanged goes the other way: it emits every
 * populated value, or, when another instance is given, only the populated values that differ from
 * it, under camel-case '#' keys.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.autorestphoenix.api.core.PaginationBase;
import com.ellefen.autorestphoenix.api.core.PagingType;
import com.ellefen.autorestphoenix.api.core.CoreUtil;

/** Pagination settings read from the JSON configuration
 */
public class PaginationInfo extends PaginationBase
{
	/**
	 * The options are parsed before the base constructor runs, because parseConfig is static and
	 * so needs no instance state.
	 */
	public PaginationInfo( PaginationInfo parent,  JsonNode options )
	{
		super ( parent, parseConfig( options ) );
	}
	public PaginationInfo( PaginationBase.Settings settings )
	{
		super( null, settings );
	}
	/**
	 * Copies each recognised option into a fresh Settings object. An option that is absent, empty
	 * or negative sets its field to null.
	 */
	private static PaginationBase.Settings parseConfig( JsonNode options )
	{
		PaginationBase.Settings config = new Settings();
		// If #maximumPageSize is an integer, use it as the limit. If not, treat it as the name of the element specifying page size
    	String sizeTag = JsonNodes.getText( options, "#maximumpagesize" );
		// For example, '50' gives 50 and is stored as maxPageSize, and '-1' gives a negative
		// value, so null is stored. 'limit' is not a number, so the text itself becomes
		// pageSizeElement.
		Integer maximum = parseOptionalInt( sizeTag );
		if ( maximum == null ) { config.pageSizeElement = sizeTag; }
		else { config.maxPageSize = ( maximum.intValue() < 0 ) ? null : maximum; }
		
		String sizeElementTag = JsonNodes.getText( options, "#pagesizeelement" );
		// An explicit #pagesizeelement wins over a name taken from #maximumpagesize, because it is
		// applied second.
		if ( !CoreUtil.isEmpty( sizeElementTag ) ) { config.pageSizeElement = sizeElementTag; }
		
		// If #firstPageNumber is present, parse it
		Integer offset = JsonNodes.getInt( options, "#firstpagenumber" ); 
		// A negative first page number is treated the same as an absent one, so only zero and
		// positive values reach the settings.
		config.firstPageNumber = ( offset == null || offset.intValue() < 0 ) ? null : offset;
		// Similarly, if #firstRowNumber is present, parse it
		offset = JsonNodes.getInt( options, "#firstrownumber" ); 
		config.firstRowNumber = ( ( offset == null || offset.intValue() < 0 ) ) ? null : offset;

		// Get various names for pagination parameters, if not null or empty
		String tag = JsonNodes.getText( options, "#pagesizeparameter" );
		// Empty text is turned into null here and in each parameter and element name below, so
		// writeChanged only needs a null check.
		config.pageSizeParameter = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#rowoffsetparameter" );
		config.rowOffsetParameter = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#pagenumberparameter" );
		config.pageNumberParameter = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#nextpageparameter" );
		config.nextPageParameter = CoreUtil.isEmpty( tag ) ? null : tag;
		
		// Get various names for data limit elements
		tag = JsonNodes.getText( options, "#totalrowselement" );
		config.totalRowsElement = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#totalpageselement" );
		config.totalPagesElement = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#nextpageelement" );
		config.nextPageElement = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#hasmoreelement" );
		config.hasMoreElement = CoreUtil.isEmpty( tag ) ? null : tag;
		tag = JsonNodes.getText( options, "#fieldlistparameter" );
		config.fieldListParameter = CoreUtil.isEmpty( tag ) ? null : tag;
		return ( config );
	}
	/**
	 * Accepts an optional leading minus followed by decimal digits only. Any other character,
	 * including a plus sign or a space, yields null. For example, '-12' skips the sign, builds 1
	 * then 12, and returns -12.
	 */
	private static Integer parseOptionalInt( String value )
	{
		if ( value == null ) { return ( null ); }
		int integer = 0;
		int neg = ( value.startsWith( "-" ) ) ? 1 : 0;
		for ( int i = neg; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			if ( c < '0' || c > '9' ) { return ( null ); }
			// Each digit shifts the running total one decimal place: for '305' the total goes 3,
			// then 30, then 305.
			integer = ( integer * 10 ) + c - '0';
		}
		return Integer.valueOf( ( neg != 0 ) ? -integer : integer );
	}
	/**
	 * Given another PaginationInfo object, write out any elements that are valid in this one, but different from the other
	 * @param output	Member object to write JSON options changes to
	 * @param other		An optional other PaginationInfo object to subtract
	 */
    public void writeChanged( ObjectNode output, PaginationInfo other )
    {
    	// Don't emit empty pagination info
    	if ( getType() == null || getType() == PagingType.NONE ) { return; }
    	// With nothing to compare against, every populated value is written, and zero numbers and
    	// null names are skipped.
    	if ( other == null )
    	{
	        if ( maxPageSize != 0 ) { output.put( "#maximumPageSize", maxPageSize ); }
	        if ( firstPageNumber != 0 ) { output.put( "#firstPageNumber", firstPageNumber ); }
	        if ( firstRowNumber != 0 ) { output.put( "#firstRowNumber", firstRowNumber ); }
	        if ( pageSizeParameter != null ) { output.put( "#pageSizeParameter", pageSizeParameter ); }
	        if ( rowOffsetParameter != null ) { output.put( "#rowOffsetParameter", rowOffsetParameter ); }
	        if ( pageNumberParameter != null ) { output.put( "#pageNumberParameter", pageNumberParameter ); }
	        if ( nextPageParameter != null ) { output.put( "#nextPageParameter", nextPageParameter ); }
	        if ( pageSizeElement != null ) { output.put( "#pageSizeElement", pageSizeElement ); }
	        if ( totalRowsElement != null ) { output.put( "#totalRowsElement", totalRowsElement ); }
	        if ( totalPagesElement != null ) { output.put( "#totalPagesElement", totalPagesElement ); }
	        if ( nextPageElement != null ) { output.put( "#nextPageElement", nextPageElement ); }
	        if ( hasMoreElement != null ) { output.put( "#hasMoreElement", hasMoreElement ); }
	        if ( fieldListParameter != null ) { output.put( "#fieldListParameter", fieldListParameter ); }
    	}
    	else // Emit only values not equal to the other configuration
    	{
	        // Each value is written only when it is set and differs from the other instance's
	        // value. The output then holds just what this configuration overrides relative to the
	        // other.
	        if ( ( maxPageSize != 0 ) && ( other.maxPageSize != maxPageSize ) ) { output.put( "#maximumPageSize", maxPageSize ); }
	        if ( ( firstPageNumber != 0 ) && ( other.firstPageNumber != firstPageNumber ) ) { output.put( "#firstPageNumber", firstPageNumber ); }
	        if ( ( firstRowNumber != 0 ) && ( other.firstRowNumber != firstRowNumber ) ) { output.put( "#firstRowNumber", firstRowNumber ); }
	        if ( ( pageSizeParameter != null ) && differs( other.pageSizeParameter, pageSizeParameter ) ) { output.put( "#pageSizeParameter", pageSizeParameter ); }
	        if ( ( rowOffsetParameter != null ) && differs( other.rowOffsetParameter, rowOffsetParameter ) ) { output.put( "#rowOffsetParameter", rowOffsetParameter ); }
	        if ( ( pageNumberParameter != null ) && differs( other.pageNumberParameter, pageNumberParameter ) ) { output.put( "#pageNumberParameter", pageNumberParameter ); }
	        if ( ( nextPageParameter != null ) && differs( other.nextPageParameter, nextPageParameter ) ) { output.put( "#nextPageParameter", nextPageParameter ); }
	        if ( ( pageSizeElement != null ) && differs( other.pageSizeElement, pageSizeElement ) ) { output.put( "#pageSizeElement", pageSizeElement ); }
	        if ( ( totalRowsElement != null ) && differs( other.totalRowsElement, totalRowsElement ) ) { output.put( "#totalRowsElement", totalRowsElement ); }
	        if ( ( totalPagesElement != null ) && differs( other.totalPagesElement, totalPagesElement ) ) { output.put( "#totalPagesElement", totalPagesElement ); }
	        if ( ( nextPageElement != null ) && differs( other.nextPageElement, nextPageElement ) ) { output.put( "#nextPageElement", nextPageElement ); }
	        if ( ( hasMoreElement != null ) && differs( other.hasMoreElement, hasMoreElement ) ) { output.put( "#hasMoreElement", hasMoreElement ); }
	        if ( ( fieldListParameter != null ) && differs( other.fieldListParameter, fieldListParameter ) ) { output.put( "#fieldListParameter", fieldListParameter ); }
    	}
    }
    /**
     * Inequality that handles null. Two non-null values are compared with equals; otherwise the
     * result is true unless both are null. So differs(null, "page") is true and differs(null,
     * null) is false.
     */
    private static boolean differs( Object value1, Object value2 ) 
    { 
    	return value1 != null && value2 != null ? !value1.equals( value2 ) : ( value1 != value2 ); 
    }
}
