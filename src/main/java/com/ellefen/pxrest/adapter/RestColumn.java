/*
 * Describes one column of a REST-backed table, including per-column filter overrides that map a
 * query operator to a fixed value. These overrides arrive from JSON annotations in the
 * constructor, from addFilter, or from filter specs in parseFilterSpec, and each of those paths
 * also sets the matching operator bit in the inherited flags. The filter map and an opaque
 * meta-tag are carried through XML by writeXml and readXml and kept by copyWith, and the filter
 * map counts in isEquivalent. contribute turns the column back into a JSON definition, using
 * describeType for the type text.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.api.metadata.MetadataElement;
import com.ellefen.autorestphoenix.api.metadata.MetadataItem;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.api.type.TypeInfo;
import com.ellefen.autorestutil.Texts;
import com.ellefen.pxrest.scanner.FieldDefinition;
import com.ellefen.pxrest.scanner.ScanOptions;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class RestColumn extends MetadataColumn implements JsonContributor
{
    /**
     * A map, created on first use, from the operator key without its '#' (for example "ge") to its
     * fixed value. It stays null until the first filter is recorded.
     */
    private Map<String,String> filters = null;
    private String             metaTag = null;
    

    /** Filter operator tags and the query operator flags they enable */
    static final String[] FILTER_OPERATORS = 
    {
        "#eq", "#ne", "#ge", "#gt", "#le", "#lt", "#in"
    };
    /**
     * Parallel to FILTER_OPERATORS: when the operator at an index is set, the flag at the same
     * index is OR-ed into flags, so "#in" enables 128. Both arrays must keep the same length and
     * order.
     */
    static final int[] FILTER_FLAGS =
    {
        1, 2, 4, 8, 16, 32, 128
    };

    /** Annotation tags used in the JSON column definition */
    public static final String VIRTUAL_TAG  = "#virtual";
    public static final String DEFAULT_TAG  = "#default";
    public static final String MANDATORY_TAG= "#mandatory";
    public static final String HEADER_TAG   = "#header";
    public static final String EXTRACT_TAG  = "#extract";
    public static final String KEY_TAG      = "#key";
    public static final String TYPE_TAG     = "#type";
    
    public RestColumn( MetadataTable table, String columnName ) 
    {
        super ( table, columnName );
    }

    public RestColumn
    (
        MetadataTable    table, 
        String           columnName,
        String           typeName,
        long             length,
        int              scale,
        JsonNode         annotations
    )
    {
        super ( table, columnName, typeName, length, scale );

        // Annotations are applied only when they are a JSON object; a scalar or an array is
        // ignored.
        if ( ( annotations != null ) && annotations.isObject() ) { applyAnnotations( (ObjectNode) annotations ); }
    }
    /**
     * Reads each recognised tag, and an absent tag leaves its property unchanged. It must run
     * after the base constructor, because at the end it reads the table's connection.
     */
    private final void  applyAnnotations( ObjectNode annotations )
    {
        // pick up the virtual tag, default value, mandatory, header and extraction settings
        JsonNode virtualTag = JsonNodes.getNode( annotations, VIRTUAL_TAG );
        // Virtual can only be switched on here, while mandatory below is set either way from the
        // text.
        if ( (virtualTag != null) && Texts.isTrue( virtualTag.asText() ) ) { setVirtual( true ); }

        JsonNode defaultNode = JsonNodes.getNode( annotations, DEFAULT_TAG );
        // Only a scalar is accepted as a default, and objects and arrays are ignored. Numbers and
        // booleans are kept as their text.
        if ((defaultNode != null) && (defaultNode.isValueNode()) ) { defaultValue = defaultNode.asText(); }

        JsonNode mandatory = JsonNodes.getNode( annotations, MANDATORY_TAG );
        if ( mandatory != null ) { setMandatory( Texts.isTrue( mandatory.asText() ) ); }

        JsonNode header = JsonNodes.getNode( annotations, HEADER_TAG );
        // Header is set by a JSON boolean true or by text that Texts.isTrue accepts. A false value
        // or a missing tag leaves the setting untouched.
        if ( ( header != null ) && ( header.isValueNode() ) &&
                ( ( header.isBoolean() && header.asBoolean() ) || Texts.isTrue( header.asText() ) ) ){ setHeader(true); }

        JsonNode extraction = JsonNodes.getNode( annotations, EXTRACT_TAG );
        if ( (extraction != null ) && extraction.isTextual() )
        {
            // A pattern that fails to compile is caught, so the remaining annotations are still
            // applied.
            try { setExtractPattern( extraction.asText() ); }
            catch (PatternSyntaxException e ){ }
        }
        for ( int op = 0; op < FILTER_OPERATORS.length; op++ )
        {
            // The operator key is looked up exactly as written, not through JsonNodes. For
            // example, {"#ge": 10} stores "ge" -> "10" and ORs in flag 4.
            JsonNode conditionNode = annotations.get( FILTER_OPERATORS[op] );
            if ( conditionNode != null )
            {
                if ( filters == null ) { filters = new HashMap<String,String>(); }
                filters.put( FILTER_OPERATORS[op].substring(1), conditionNode.asText() ); // Chop the '#' off the value for the map
                flags |= FILTER_FLAGS[op];
            }
        }
        // A header column with a default gets an equality filter unless one was given explicitly.
        // Its value comes from the inherited value field, and flag 1 matches "#eq".
        if ( isHeader() && ( defaultValue != null ) )
        {
            if ( filters == null || !filters.containsKey( "eq" ) )
            {
                if ( filters == null ) { filters = new HashMap<String,String>(); }
                filters.put( "eq", value );
                flags |= 1;
            }
        }

        // Requires the table to belong to a connection whose adapter is a RestAdapter; otherwise
        // the cast fails.
        RestAdapter adapter = (RestAdapter) this.table.getConnection().getAdapter();
        switch ( adapter.getSyntax() )
        {
        // For these syntaxes every bit in 0x3ff is set, which covers each FILTER_FLAGS bit, so all
        // operators are enabled whatever the annotations said.
        case JIRA: flags |= 0x3ff;
        		   break;
        case ODATA4:
        case ODATA2: flags |= 0x3ff;
        		   break;
        default:   break;
        }
    }

    /**
     * Matches the operator name without its '#' and ignoring case. For example, addFilter("GE",
     * "10") stores "ge" -> "10" and sets flag 4. An unknown operator is ignored, and the value is
     * kept as given.
     */
    public void addFilter( String filter, String value )
    {
    	String filterOp = filter.toLowerCase();
        for ( int op = 0; op < FILTER_OPERATORS.length; op++ )
        {
            if ( FILTER_OPERATORS[op].substring( 1 ).equals( filterOp ) )
            {
                if ( filters == null ) { filters = new HashMap<String,String>(); }
                filters.put( filterOp, value );
                flags |= FILTER_FLAGS[op];
            }
        }
    }
    /** Override the inherited parseFilterSpec, to handle resty additions */
    @Override
    public void parseFilterSpec( String filter )
    {
        if ( filter == null ) { return; } // Nothing to parse
        // Matching runs on a lower-case copy, while the original text is trimmed in step so that
        // the superclass sees the caller's spelling.
        String lowerFilter = filter.toLowerCase();
        for ( int op = 0; op < FILTER_OPERATORS.length; op++ )
        {
            // Each operator is tried once, in array order, as the whole spec, as a leading "#op,"
            // or as a trailing ",#op". For example, "#ge,abc,#lt" loses "#ge," at index 2 and
            // ",#lt" at index 5. It records "ge" and "lt" with the inherited value and passes
            // "abc" to the superclass.
            if ( lowerFilter.equals( FILTER_OPERATORS[op] ) )
            {
                // The filter is exactly one of our operators
                flags |= FILTER_FLAGS[op];
                if ( ( filters == null ) ) { filters = new HashMap<String,String>(); }
                filters.put( FILTER_OPERATORS[op].substring(1), value ); // Lop off the initial '#' for the tag
                // The spec was exactly an operator, so nothing is left for the superclass parser.
                return; 
            }
            else if ( lowerFilter.startsWith( FILTER_OPERATORS[op] + ',' ) )
            {
                // The filter begins with one of our operators: strip it off
                flags |= FILTER_FLAGS[op];
                lowerFilter = lowerFilter.substring( FILTER_OPERATORS[op].length() + 1 );
                filter = filter.substring( FILTER_OPERATORS[op].length() + 1 );
                if ( ( filters == null ) ) { filters = new HashMap<String,String>(); }
                filters.put( FILTER_OPERATORS[op].substring(1), value ); // Lop off the initial '#' for the tag
            }
            else if ( lowerFilter.endsWith( ',' + FILTER_OPERATORS[op] ) )
            {
                // The filter ends with one of our operators: strip it off
                flags |= FILTER_FLAGS[op];
                lowerFilter = lowerFilter.substring( 0, lowerFilter.length() - FILTER_OPERATORS[op].length() - 1 );
                filter = filter.substring( 0, filter.length() - FILTER_OPERATORS[op].length() - 1 );
                if ( ( filters == null ) ) { filters = new HashMap<String,String>(); }
                filters.put( FILTER_OPERATORS[op].substring(1), value ); // Lop off the initial '#' for the tag
            }
            // Stops before the superclass call once stripping has used up the whole spec; for
            // example, "#eq," strips to an empty string.
            if ( filter.isEmpty() ) { return; } // Nothing remains after removing our filters
        }
        super.parseFilterSpec( filter );
    }
    final String getFilterValue( int filterop )
    {
        if ( filters == null ) { return null; }
        switch ( filterop )
        {
        // Each code maps to one filter key; LESS is "lt" and LESS_EQUAL is "le". Unknown codes, and a
        // column with no filters, give null.
        case Predicate.EQUAL: return ( filters.get( "eq" ) );
        case Predicate.GREATER_EQUAL: return ( filters.get( "ge" ) );
        case Predicate.GREATER: return ( filters.get( "gt" ) );
        case Predicate.LESS: return ( filters.get( "lt" ) );
        case Predicate.LESS_EQUAL: return ( filters.get( "le" ) );
        case Predicate.NOT_EQUAL: return ( filters.get( "ne" ) );
        case Predicate.IN: return ( filters.get( "in" ) );
        default: return null;
        }
    }

    /** Set an opaque string from the API used to show a meta-tag column */
    public void setMetaTag( String name )
    {
        metaTag = name;
    }
    /** Get an opaque string provided by the API used to show a meta-tag column */
    public String getMetaTag()
    {
        return ( metaTag );
    }
    
    @Override
    protected void initFromSource( Connection2 connection )
    {
    	super.initFromSource( connection );

    	// Get the limits from this column
    	setLimits( declaredLength, ( typeInfo.getKind() == TypeInfo.FIXED_LENGTH ) ? fixedLength : maxLength, scaleValue );
    }
    /**
     * The filter map is copied into a new HashMap, so later filter changes on either column do not
     * affect the other.
     */
    private RestColumn( MetadataTable table, RestColumn src )
    {
        super( table, src );
        if ( src.filters != null ) { this.filters = new HashMap<String,String>( src.filters ); }
        this.metaTag = src.metaTag;
    }

    /** Make a copy of this column and apply the given changes to it. */
    @Override
    protected RestColumn copyWith
    ( 
        Map<MetadataItem,String>    changes, 
        boolean                     isVetted,
        int                         version
    )
    {
        // The copy constructor carries the filters and meta-tag across, and copyAndApply then
        // applies the changes to that copy.
        RestColumn copy = new RestColumn( table, this );
        
        return ( ( RestColumn ) copyAndApply( copy, changes, isVetted, version ) );
    }

    /**
     * Beyond the inherited checks, two columns are equivalent only if both are RestColumns with
     * equal filter maps. The meta-tag plays no part.
     */
    @Override
    public boolean isEquivalent( MetadataElement that )
    {
        if ( !super.isEquivalent( that ) ) { return ( false ); }
        
        if ( !( that instanceof RestColumn ) ) { return ( false ); }
        RestColumn thatColumn = (RestColumn) that;
        
        return ( mapsEqual( this.filters, thatColumn.filters ) );
    }
    
    @Override
    protected void writeXml
    ( 
        XMLStreamWriter stream
    ) 
    throws XMLStreamException
    {
        super.writeXml( stream );

        // Write 0 or more filter operator overrides, using attributes in the RESTY namespace starting with "qop"
        if ( filters != null )
        {
        	// Attributes are numbered qop0, qop1 and so on, in map iteration order, and each holds
        	// "key:value", for example "ge:10". readXml reads them back until the first missing
        	// number.
        	int fo = 0;
            for ( Map.Entry<String, String> entry : filters.entrySet() )
            {
                stream.writeAttribute( RestAdapter.NAMESPACE_PREFIX, RestAdapter.NAMESPACE_URI, "qop" + fo++, entry.getKey() + ':' + entry.getValue() );
            }
        }
        // Write a meta-tag from an API if the column has been labeled as such
        if ( !CoreUtil.isEmpty( metaTag ) )
        {
            // Written with namespace URI "r" and local name "census", the same pair readXml uses
            // to restore it.
            stream.writeAttribute( "r",  "census", metaTag );
        }

    }
    @Override
    protected void readXml
    ( 
        XMLStreamReader stream 
    ) 
    throws XMLStreamException
    {
        super.readXml( stream );
        // These three values come from attributes without a namespace. A missing or empty
        // attribute gives null, and a non-numeric one throws NumberFormatException from
        // Integer.valueOf.
        scale = readIntAttribute( stream, "scale" );
        length = readIntAttribute( stream, "length" );
        precision = readIntAttribute( stream, "precision" );
        // Read filters overrides
		for ( int fo = 0; true; fo++ )
		{
			String find = stream.getAttributeValue( RestAdapter.NAMESPACE_URI, "qop" + fo );
			// The numbering must have no gaps: reading stops at the first absent index, so any
			// entry after a gap is not loaded.
			if ( find == null ) { break; }
            if ( filters == null ) { filters = new HashMap<String,String>(); }
            int colon = find.indexOf( ':' );
            // Splits at the first colon only, so "in:a:b" restores key "in" with value "a:b".
            filters.put( find.substring( 0, colon ), find.substring( colon + 1 ));
        }
        this.metaTag = stream.getAttributeValue( "r", "census" );
    }

	/**
	 * These stay null unless readXml found the matching attribute, as nothing else assigns them.
	 */
	private Integer scale;
	private Integer length;
	private Integer precision;

	public Integer getScale() {
		return scale;
	}

	public Integer getLength() {
		return length;
	}

	public Integer getPrecision() {
		return precision;
	}

	private static Integer readIntAttribute(XMLStreamReader r, String aName) {
		String v = r.getAttributeValue(null, aName);
		if (v == null || v.length() == 0) {
			return null;
		} else {
			return Integer.valueOf(v);
		}
	}

	@Override
	public void contribute(ObjectNode parent, ScanOptions scanOptions) {
		// Builds the member name as the escaped column name, included only when the inherited
		// value is not blank, followed by the escaped type name in angle brackets, as in
		// name<type>.
		StringBuilder nodeName = new StringBuilder();
		if (!StringUtils.isBlank(value)) {
			nodeName.append(FieldDefinition.escape(getName()));
		}
		if (getTypeName() != null) {
			nodeName.append('<').append(FieldDefinition.escape(getTypeName())).append('>');
		}
		boolean hasFilters = ( filters != null ) && ( filters.size() > 0 );
		// A non-negative index marks the column as a key: JSON columns become "json,#key", and
		// other columns get ",#key" from describeType.
		String typeSpec = isJson() ? (( getIndex() >= 0) ? "json,#key" : "json") : describeType( getIndex() >= 0 );
		// Pick up the extraction pattern, if any
		Pattern extractPattern = getExtractPattern();
		// Any annotation turns the member into an object holding #type plus each annotation.
		// Otherwise the type text alone is written as a string value.
		if ( getDefaultValue() != null ||  isVirtual() ||
			 isMandatory() || isHeader() || hasFilters || extractPattern != null )
		{
			ObjectNode typeInfoNode = CoreUtil.MAPPER.createObjectNode();
			typeInfoNode.put( TYPE_TAG, typeSpec );
			if (isVirtual()) { typeInfoNode.put( VIRTUAL_TAG, true ); }
			if (isMandatory()) { typeInfoNode.put( MANDATORY_TAG, true ); }
			if (isHeader()) { typeInfoNode.put( HEADER_TAG, true ); }
			putDefault( typeInfoNode );
			// Write the extraction pattern, if any
			if ( extractPattern != null ) { typeInfoNode.put( EXTRACT_TAG, extractPattern.pattern() ); }
			if ( hasFilters )
			{
				for ( Map.Entry<String, String> f : filters.entrySet() )
				{
					// The '#' removed when the filters were stored is put back, so "ge" is written
					// as "#ge", the same tag applyAnnotations reads.
					typeInfoNode.put( '#' + f.getKey(), f.getValue() );
				}
			}
			parent.set(nodeName.toString(), typeInfoNode);
		}
		else { parent.put(nodeName.toString(), typeSpec); }
	}
	
    /**
     * Writes the default as the JSON type that suits the column. Boolean columns with exactly
     * "true" or "false" get a JSON boolean, numeric columns get a number when BigDecimal can parse
     * the text, and every other case falls through to plain text. So "12.50" on a Decimal column
     * becomes 12.50, while "TRUE" on a Boolean column stays a string.
     */
    private final void putDefault( ObjectNode typeInfoNode )
    {
        if ( getDefaultValue() == null ) { return; }
        switch ( getTypeInfo().getDataType() )
        {
        case Boolean:
        	if ( getDefaultValue().equals( "true" ))
        	{
        		typeInfoNode.put( DEFAULT_TAG, true );
        		return;
        	}
        	else if ( getDefaultValue().equals( "false" ))
        	{
        		typeInfoNode.put( DEFAULT_TAG, false );
        		return;
        	}
        	break;
        case BigInt:
        case Decimal: 
        case Double: 
        case Float: 
        case Integer: 
        case Numeric: 
        case Real: 
        case SmallInt: 
        case TinyInt:
        	try { // Try to write the default as a numeric value
        		typeInfoNode.put( DEFAULT_TAG, new BigDecimal( getDefaultValue() ));
        		return;
        	}
        	catch ( Exception e ) { // If non numeric, write it as a text string.
        	}
        	break;
        default:
        	break;
        }
        typeInfoNode.put( DEFAULT_TAG, getDefaultValue() );
    }	
	/**
	 * Builds the type text for the JSON definition: the type name, an optional size in
	 * parentheses, then ",#key" for a key column and, for time and date types, ",format" when a
	 * format is set.
	 */
	final String describeType( boolean key )
	{
		final DataType dt = getTypeInfo().getDataType();
		StringBuilder typeSpec;
		switch ( dt )
		{
			// Numeric types print precision and scale
			case Numeric:
			// Precision and scale are joined with a dot, so precision 10 and scale 2 give "(10.2)"
			// after the type name.
			case Decimal:
				{
					typeSpec = new StringBuilder();
					typeSpec.append(dt.toString()).append('(').append(getNumericPrecision()).append('.')
							.append(getScaleValue()).append(')');
					return key ? typeSpec.append(',').append(KEY_TAG).toString() : typeSpec.toString();
				}
			case Time:
			case Timestamp:
			case TimeWithTimeZone:
			case TimestampWithTimeZone:
				{
					typeSpec = new StringBuilder();
					typeSpec.append( dt.toString()).append('(').append(getScaleValue()).append(')');
					if ( key ) { typeSpec.append(',').append(KEY_TAG); }
					if ( getFormat() != null)
					{
						typeSpec.append(',').append(getFormat());
					}
					return typeSpec.toString();
				}
			case Date:
				{
					typeSpec = new StringBuilder();
					typeSpec.append( dt.toString()).append('(').append(getScaleValue()).append(')');
					// A Date that is neither a key nor formatted drops the scale and is written as
					// the bare type name.
					if ( ! key && getFormat() == null)
					{
						return dt.toString();
					}
					else
					{
						if ( key ) { typeSpec.append(',').append(KEY_TAG); }
						if ( getFormat() != null)
						{
							typeSpec.append(',').append(getFormat());
						}
						return typeSpec.toString();
					}
				}
			case VarChar:
			{	typeSpec = new StringBuilder();
				typeSpec.append(dt.toString());
				// A VarChar at the registry's small default length omits its size, and VarBinary
				// below does the same for the medium default.
				if ( getMaxLength() != RestTypeRegistry.MAX_SMALL_LENGTH )
				{
					typeSpec.append( '(' ).append( getMaxLength() ).append( ')' );
				}
				return ( key ? typeSpec.append(',').append(KEY_TAG).toString() : typeSpec.toString() );
			}
			case NVarChar:
			case Char:
			case VarCharIgnoreCase:
			case Clob:
			case Binary:
			case Blob:
			case Bit:
			case LongVarBinary:
			case LongVarChar:
			{	typeSpec = new StringBuilder();
				// These types always show their maximum length, even when it equals a default.
				typeSpec.append(dt.toString()).append('(').append(getMaxLength()).append(')');
				return ( key ? typeSpec.append(',').append(KEY_TAG).toString() : typeSpec.toString() );
			}
			case VarBinary:
			{	typeSpec = new StringBuilder();
				typeSpec.append(dt.toString());
				if ( getMaxLength() != RestTypeRegistry.MAX_MEDIUM_LENGTH )
				{
					typeSpec.append( '(' ).append( getMaxLength() ).append( ')' );
				}
				return ( key ? typeSpec.append(',').append(KEY_TAG).toString() : typeSpec.toString() );
			}

			default:
				// Any other type is written as its bare name, with ",#key" added for a key column.
				return ( key ? new StringBuilder().append( dt.toString()).append(',').append(KEY_TAG).toString() : dt.toString() );
		}
	}
}
