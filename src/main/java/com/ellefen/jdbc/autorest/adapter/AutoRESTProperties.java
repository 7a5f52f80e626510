/*
 * Holds the single AutoREST property group. Constants give property names, defaults, allowed
 * values and bounds. The private constructor registers the AutoREST properties in the inherited
 * property table once, when INSTANCE is built, and getCategories groups property names for
 * display. Each definition string is a long name and an abbreviation joined by a bar, and some
 * start with an exclamation mark. Index constants match positions in their value arrays.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.props.PropertyFlags;
import com.ellefen.autorestphoenix.api.props.PropertyGroup;
import com.ellefen.autorestphoenix.api.props.PropertyInitializer;
import com.ellefen.autorestphoenix.api.props.PropertyOptions;
import com.ellefen.pxrest.adapter.ColumnSizeDefaults;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AutoREST-specific PropertyItem definitions used by the driver.
 *
 * <p>Each of these property definitions provides name keys, default values,
 * and allowed values, which are used during property processing.</p>
 */
public class AutoRESTProperties extends PropertyGroup {
	// Literals
	public static final String CONFIG_PROP                    = "Config";
	/**
	 * Default shared by both customprefix and customsuffix.
	 */
	public static final String STRIP_VALUE			  = "Strip";
	public static final String DEFAULT_BINARY_SIZE_PROP       = "DefaultBinarySize";
	/**
	 * Size defaults are strings such as 1.5x, handed over together with
	 * ColumnSizeDefaults.INSTANCE.
	 */
	public static final String DEFAULT_SIZE_FACTOR            = "1.5x";
	public static final String DEFAULT_VARCHAR_SIZE_PROP      = "DefaultVarcharSize";
	public static final String DEFAULT_VARCHAR_FACTOR         = "1.5x";
	public static final String EXCLUDE_VALUE                  = "Exclude";
	public static final String DETECT_BINARY_PROP             = "DetectBinary";
	public static final boolean DETECT_BINARY_DEFAULT         = true;
	public static final String UPPER_VALUE                    = "Upper";
	public static final String JSON_TYPE_PROP                 = "JSONType";
	public static final String JSON_VALUE                     = "JSON";
	public static final String LONG_VARCHAR_VALUE             = "LongVarchar";
	public static final String VARCHAR_VALUE                  = "Varchar";
	/**
	 * Order must match TYPE_JSON, TYPE_LONG_VARCHAR and TYPE_VARCHAR: index 0 is JSON, 1 is
	 * LongVarchar and 2 is Varchar.
	 */
	public static final String[] JSON_TYPE_VALUES             = {JSON_VALUE, LONG_VARCHAR_VALUE, VARCHAR_VALUE};
	public static final int TYPE_JSON                         = 0;
	public static final int TYPE_LONG_VARCHAR                 = 1;
	public static final int TYPE_VARCHAR                      = 2;
	public static final String JSON_TYPE_DEFAULT              = JSON_VALUE;
	public static final String SUFFIX_UNDERSCORE              = "_";
	/**
	 * Passed as the lower and upper limits, 0 and 5, for keywordconflictsuffix.
	 */
	public static final int MIN_SUFFIX_LENGTH                 = 0;
	public static final int MAX_SUFFIX_LENGTH                 = 5;
	public static final boolean DEFAULT_LOCAL_TABLES          = false;
	public static final boolean DEFAULT_MAP_SYSTEM_COLUMNS    = false;
	public static final String MAX_BINARY_SIZE_PROP           = "MaxBinarySize";
	/**
	 * Max sizes default to 4000 and accept 1 up to Integer.MAX_VALUE.
	 */
	public static final int DEFAULT_MAX_BINARY_SIZE           = 4000;
	public static final int MAX_BINARY_LOWER_BOUND            = 1;
	public static final String MAX_VARCHAR_SIZE_PROP          = "MaxVarcharSize";
	public static final int DEFAULT_MAX_VARCHAR_SIZE          = 4000;
	public static final int MAX_VARCHAR_LOWER_BOUND           = 1;
	public static final String MIN_BINARY_SIZE_PROP           = "MinBinarySize";
	/**
	 * The default equals the lower bound, so MinBinarySize starts at its smallest allowed value.
	 */
	public static final int MIN_BINARY_DEFAULT                = 1;
	public static final int MIN_BINARY_LOWER_BOUND            = 1;
	public static final String MIN_VARCHAR_SIZE_PROP          = "MinVarcharSize";
	/**
	 * MinVarcharSize defaults to 64 but may go down to 1.
	 */
	public static final int DEFAULT_MIN_VARCHAR_SIZE          = 64;
	public static final int MIN_VARCHAR_LOWER_BOUND           = 1;
	public static final boolean PERSIST_META_MAP_DEFAULT      = false;
	public static final String POSITION_NAME_DEFAULT          = "position";
	/**
	 * Passed as the limits, 1 to 20, for positionname.
	 */
	public static final  int POSITION_MIN                      = 1;
	public static final  int POSITION_MAX                      = 20;
	public static final String PRETTY_PRINT_PROP              = "PrettyPrint";
	public static final boolean PRETTY_PRINT_DEFAULT          = true;
	public static final String SAMPLE_PROP                    = "Sample";
	public static final String SCHEMA_FORMAT_PROP             = "SchemaFormat";
	public static final String SCHEMA_NORMALIZE_ALL           = "NormalizeAll";
	public static final String SCHEMA_FLATTEN                 = "Flatten";
	public static final String SCHEMA_MIXED                   = "Mixed";
	/**
	 * Order must match the FORMAT_INDEX constants, so the default Mixed sits at index 2.
	 */
	public static final String[] SCHEMA_FORMAT_VALUES         = {SCHEMA_NORMALIZE_ALL, SCHEMA_FLATTEN, SCHEMA_MIXED };
	public static final int FORMAT_INDEX_NORMALIZE_ALL        = 0;
	public static final int FORMAT_INDEX_FLATTEN              = 1;
	public static final int FORMAT_INDEX_MIXED                = 2;
	public static final String SCHEMA_FORMAT_DEFAULT          = SCHEMA_MIXED;
	public static final boolean SHOW_INTERNAL_TABLES_DEFAULT  = true;
	/**
	 * Default value for specialcharbehavior.
	 */
	public static final String SPECIAL_CHAR_DEFAULT           ="Strip";
	public static final String TABLE_PROP                     = "Table";
	public static final String THRESHOLD_PROP                 = "Threshold";
	public static final double THRESHOLD_DEFAULT              = 0.0;
	public static final double THRESHOLD_MIN                  = 0.0;
	public static final double THRESHOLD_MAX                  = 100.0;
	public static final boolean UPPERCASE_IDENTIFIERS_DEFAULT = true;
	public static final boolean USE_INTEGRATION_NAMES_DEFAULT = true;
	public static final String USE_TZ_TYPES_PROP              = "UseTZTypes";
	public static final boolean USE_TZ_TYPES_DEFAULT          = false;
	/**
	 * One instance of this group.
	 */
	public static final AutoRESTProperties INSTANCE = new AutoRESTProperties();
	/**
	 * Private constructor.
	 */
	private AutoRESTProperties()
	{
		// The resource base name goes to the PropertyGroup constructor before any define call,
		// since properties() comes from the base class.
		super("com.ellefen.jdbc.autorest.AutoRESTLocal");

		// define is overloaded on the default's type, so null defaults are cast to URI, String or
		// PropertyInitializer to pick one overload. The three booleans and the trailing
		// initializer, options or limits are passed on without being read here. Config and Sample
		// are the only definitions whose third boolean is true.
		properties().define("Config|rcf", true, true, true, (URI) null, (PropertyInitializer) null);
		// Prefix and suffix both default to Strip, each with its own option set and
		// PropertyFlags.DEFAULT.
		properties().define("!customprefix|cpx", true, true, false, STRIP_VALUE, PropertyOptions.PREFIX_OPTION, PropertyFlags.DEFAULT);
		properties().define("!customsuffix|csx", true, true, false, STRIP_VALUE, PropertyOptions.SUFFIX_OPTION, PropertyFlags.DEFAULT);
		// Both default-size properties take ColumnSizeDefaults.INSTANCE as their initializer, with
		// a 1.5x string default.
		properties().define("DefaultBinarySize|dfbs", false, true, false, DEFAULT_SIZE_FACTOR, ColumnSizeDefaults.INSTANCE);
		properties().define("DefaultVarcharSize|dfvs", false, true, false, DEFAULT_VARCHAR_FACTOR, ColumnSizeDefaults.INSTANCE);
		properties().define("!deletedrowsbehavior|drb", true, true, false, EXCLUDE_VALUE, PropertyOptions.DELETED_ROWS_OPTION, null);
		// Names built from constants keep the long name in step with the literal used elsewhere,
		// so DETECT_BINARY_PROP gives DetectBinary|dbin.
		properties().define(DETECT_BINARY_PROP + "|dbin", true, true, false, DETECT_BINARY_DEFAULT, null);
		properties().define("!identifiercase|idc", true, true, false, UPPER_VALUE, PropertyOptions.IDENTIFIER_CASE_OPTION, null);
		// JSONType is limited to the three JSON_TYPE_VALUES entries, with JSON as the default.
		properties().define(JSON_TYPE_PROP + "|jt", true, true, false, JSON_TYPE_DEFAULT, JSON_TYPE_VALUES, null);
		// The default is a single underscore, passed with limits 0 and 5.
		properties().define("keywordconflictsuffix|kcs", true, true, false, SUFFIX_UNDERSCORE, MIN_SUFFIX_LENGTH, MAX_SUFFIX_LENGTH, null);
		properties().define("!localtables|ltb", true, true, false, DEFAULT_LOCAL_TABLES, null);
		properties().define("!mapsystemcolumnnames|mscn", true, true, false, DEFAULT_MAP_SYSTEM_COLUMNS, null);
		// Max binary and max varchar default to 4000, min binary to 1 and min varchar to 64. Each
		// has a lower bound of 1 and an upper bound of Integer.MAX_VALUE.
		properties().define(MAX_BINARY_SIZE_PROP + "|mxbs", false, true, false, DEFAULT_MAX_BINARY_SIZE, MAX_BINARY_LOWER_BOUND, Integer.MAX_VALUE, null);
		properties().define(MAX_VARCHAR_SIZE_PROP + "|mxvs", false, true, false, DEFAULT_MAX_VARCHAR_SIZE, MAX_VARCHAR_LOWER_BOUND, Integer.MAX_VALUE, null);
		properties().define(MIN_BINARY_SIZE_PROP + "|mnbs", false, true, false, MIN_BINARY_DEFAULT, MIN_BINARY_LOWER_BOUND, Integer.MAX_VALUE, null);
		properties().define(MIN_VARCHAR_SIZE_PROP + "|mnvs", false, true, false, DEFAULT_MIN_VARCHAR_SIZE, MIN_VARCHAR_LOWER_BOUND, Integer.MAX_VALUE, null);
		properties().define("!persistmetamap|pmap", true, true, false, PERSIST_META_MAP_DEFAULT, null);
		// positionname defaults to "position" and is passed limits 1 to 20.
		properties().define("positionname|posn", true, true, false, POSITION_NAME_DEFAULT, POSITION_MIN, POSITION_MAX, null);
		// Concatenating "!" gives !PrettyPrint|pp.
		properties().define("!" + PRETTY_PRINT_PROP + "|pp", false, true, false, PRETTY_PRINT_DEFAULT, null);
		// Sample has no default and takes SampleUriValidator.INSTANCE as its initializer; the cast
		// selects the initializer overload.
		properties().define(SAMPLE_PROP + "|rsp", true, true, true, (String) null, (PropertyInitializer) SampleUriValidator.INSTANCE);
		// SchemaFormat is limited to NormalizeAll, Flatten and Mixed, with Mixed as the default.
		properties().define(SCHEMA_FORMAT_PROP + "|sfmt", false, true, false, SCHEMA_FORMAT_DEFAULT, SCHEMA_FORMAT_VALUES, null);
		// showinternaltables is the only definition whose second boolean is false.
		properties().define("showinternaltables|sit", false, false, false, SHOW_INTERNAL_TABLES_DEFAULT, null);
		properties().define("specialcharbehavior|scb", true, true, false, SPECIAL_CHAR_DEFAULT, PropertyOptions.SPECIAL_CHAR_OPTION, null);
		// subtracttables has a null default and INITIALIZERS.INSTANCE as its initializer.
		properties().define("!subtracttables|subt", true, true, false, (String) null, (PropertyInitializer) INITIALIZERS.INSTANCE);
		properties().define(TABLE_PROP + "|tbl", false, true, false, (String) null, (PropertyInitializer) null);
		properties().define(THRESHOLD_PROP + "|tth", false, true, false, THRESHOLD_DEFAULT, null);
		properties().define("uppercaseidentifiers|uci", true, true, false, UPPERCASE_IDENTIFIERS_DEFAULT, null);
		properties().define("!useintegrationnames|uin", true, true, false, USE_INTEGRATION_NAMES_DEFAULT, null);
		// Concatenation gives !UseTZTypes|extz, defaulting to false.
		properties().define("!" + USE_TZ_TYPES_PROP + "|extz", false, true, false, USE_TZ_TYPES_DEFAULT, null);
	}

	@Override
	public Map<String, String[]> getCategories() {
		// A LinkedHashMap keeps insertion order, so categories come back as Connection, Security,
		// Proxy, Performance, REST Settings, Schema, Diagnostics. A new map is built on every
		// call, and entries are lower-case long names, such as config for Config.
		Map<String, String[]> categories = new LinkedHashMap<>();
		// Connection
		categories.put("Connection", new String[] {
				"databasename",
				"authenticationmethod",
				"securitytoken",
				"authheader",
				"authparam",
				"clientid",
				"clientsecret",
				"clientcredentialsmode",
				"accesstoken",
				"refreshtoken",
				"scope",
				"oauthcode",
				"authuri",
				"tokenuri",
				"redirecturi" });

		// Security
		categories.put("Security", new String[] {
				"encryptionmethod",
				"cryptoprotocolversion",
				"keypassword",
				"keystore",
				"keystorepassword",
				"truststore",
				"truststorepassword",
		});

		// Proxy
		categories.put("Proxy", new String[] {
				"proxyhost",
				"proxyport",
				"proxyuser",
				"proxypassword"
		});

		// Performance
		categories.put("Performance", new String[] {
				"transactionmode",
				"readonly",
				"readahead",
				"wsfetchsize",
				"wspoolsize",
				"wsretrycount",
				"wstimeout",
				"logintimeout",
				"fetchsize",
				"createmap",
				"schemamap",
				"refreshschema",
				"refreshdirtycache",
				"stmtcalllimit",
				"stmtcalllimitbehavior"
		});

		// REST Settings
		categories.put("REST Settings", new String[] {
				"config",
				"sample",
				"table",
				"threshold",
				"schemaformat",
				"keywordconflictsuffix"
		});

		// Schema
		categories.put("Schema", new String[] {
				"defaultvarcharsize",
				"minvarcharsize",
				"maxvarcharsize",
				"defaultbinarysize",
				"minbinarysize",
				"maxbinarysize",
				"specialcharbehavior",
				"uppercaseidentifiers"
		});

		// Diagnostics
		categories.put("Diagnostics", new String[] {
				"debugrecord",
				"logconfigfile"
		});

		return categories;
	}
}
