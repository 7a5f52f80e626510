/*
 * Builds the driver's property catalogue once and describes its login schemes. The private
 * constructor calls properties().define for each setting. Most names join a long form and a short
 * alias with "|". Each call passes an optional default, an optional choice list or numeric bounds,
 * and an optional validator, and the casts on null defaults fix which define overload is chosen.
 * createAuthMethods builds one AuthMethod for each value of the authenticationMethod choice list,
 * and each one names the properties it draws on. Both rely on the static constants being
 * compile-time values, as the INSTANCE comment explains.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.auth.AuthMethod;
import com.ellefen.autorestphoenix.api.auth.BasicAuthMethod;
import com.ellefen.autorestphoenix.api.auth.DigestAuthMethod;
import com.ellefen.autorestphoenix.api.auth.HttpHeaderAuthMethod;
import com.ellefen.autorestphoenix.api.auth.NoneAuthMethod;
import com.ellefen.autorestphoenix.api.auth.OAuth2AuthMethod;
import com.ellefen.autorestphoenix.api.auth.UrlParameterAuthMethod;
import com.ellefen.autorestphoenix.api.props.PropertyValidator;
import com.ellefen.autorestphoenix.api.props.PropertyCategory;
import com.ellefen.autorestphoenix.api.props.PropertyChoices;
import com.ellefen.autorestphoenix.api.props.DebugRecordingValidator;
import com.ellefen.autorestphoenix.api.props.SizeValidator;
import com.ellefen.autorestphoenix.api.props.DatabaseNameValidator;
import com.ellefen.autorestphoenix.api.props.LogLevelValidator;
import com.ellefen.autorestphoenix.api.props.PasswordValidator;
import com.ellefen.pxrest.adapter.CustomAuthMethod;

import java.util.Map;

/**
 * Connection property definitions and authentication methods for this driver, shared through the
 * single INSTANCE. Defaults and numeric bounds come from the constants below, so changing a
 * constant changes the default or range it feeds.
 */
public class AutoRESTDriverProperties extends PropertyCategory {

   /**
    * Private so that INSTANCE is the only object, and every property below is defined once, when
    * the class initializes.
    */
   private AutoRESTDriverProperties(){
      // The class name given to PropertyCategory is a plain string literal, so renaming or moving
      // that class does not update it.
      super("com.ellefen.jdbc.autorest.AutoRESTLocal");

      // Checked by the shared UserHashValidator, unlike most string properties here, which pass a
      // null validator.
      properties().define("!_userhash", true, false, false, (String) null, (PropertyValidator) PropertyCategory.UserHashValidator.INSTANCE);
      // The three-argument form carries only a flag and a validator and serves the token, client
      // id, client secret, password and custom-parameter properties. Here the flag is false and no
      // validator is set.
      properties().define("accesstoken|atok", false, null);
      // With a null default, the (String) and (PropertyValidator) casts fix the static types used
      // to choose among the define overloads. Dropping them could make the call ambiguous or bind
      // another overload.
      properties().define("accountinginfo|ai", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("alternateservers|asrv", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("applicationname|an", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("authheader|ah", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("authparam|ap", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("authuri|o2au", false, false, false, (String) null, (PropertyValidator) null);
      // (Boolean) null selects the Boolean-typed overload while leaving the property without a
      // default. The same pattern appears below with (Integer) and (Map).
      properties().define("batchperformanceworkaround|bpw", false, false, false, (Boolean) null, (PropertyValidator) null);
      // Seven-argument form: default "Keep" plus a choice list from PropertyChoices. The first two
      // flags are true here, as for stringtruncationmethod, decimalroundingmethod and
      // encryptionMethod.
      properties().define("!binarytruncationmethod|btm", true, true, false, AutoRESTDriverProperties.KEEP_BINARY_TRUNCATION, PropertyChoices.BINARY_TRUNCATION_METHODS, null);
      // The int constant 10000 is boxed to an Integer default; unlike invalueslimit, no bounds are
      // passed.
      properties().define("bulkloadbatchsize|blbs", false, false, false, AutoRESTDriverProperties.BULK_LOAD_BATCH_SIZE, null);
      properties().define("catalogincludessynonyms|cis", false, false, false, (Boolean) null, (PropertyValidator) null);
      // Default 2 from CATALOG_OPTIONS, boxed to Integer, with no bounds or validator.
      properties().define("catalogoptions|co", false, false, false, AutoRESTDriverProperties.CATALOG_OPTIONS, null);
      // Here the default is a bare null. The String[] choice list beside it keeps the call
      // unambiguous, so no cast is needed.
      properties().define("clientcredentialsmode|clcm", true, false, false, null, PropertyChoices.CLIENT_CREDENTIALS_MODES, null);
      properties().define("clienthostname|chn", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("clientid|cid", true, null);
      properties().define("clientsecret|clse", true, null);
      properties().define("clientuser|cu", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("!configoptions|cfgo", false, false, false, (String) null, (PropertyValidator) null);
      // Defaults 5 and, on the next line, 1 come from CONNECTION_RETRY_COUNT and
      // CONNECTION_RETRY_DELAY; neither definition passes bounds.
      properties().define("connectionretrycount|crc", false, false, false, AutoRESTDriverProperties.CONNECTION_RETRY_COUNT, null);
      properties().define("connectionretrydelay|crd", false, false, false, AutoRESTDriverProperties.CONNECTION_RETRY_DELAY, null);
      // Default 1 from CONVERT_NULL, again an int with no bounds.
      properties().define("convertnull|cn", false, false, false, AutoRESTDriverProperties.CONVERT_NULL, null);
      // Default "Session" from CREATE_MAP_DEFAULT, limited to CREATE_MAP_OPTIONS.
      properties().define("createmap|cm", false, false, false, AutoRESTDriverProperties.CREATE_MAP_DEFAULT, PropertyChoices.CREATE_MAP_OPTIONS, null);
      properties().define("cryptoprotocolversion|cpv", false, false, false, (String) null, (PropertyValidator) null);
      // Both parts are compile-time constants, so the name folds to "CustomAuthParams|cap" at
      // compile time. createAuthMethods spells it "customauthparams", in lower case.
      properties().define(AutoRESTDriverProperties.CUSTOM_AUTH_PARAMS + "|cap", false, null);
      properties().define("!d2cdatastoreid", false, false, false, (Integer) null, (PropertyValidator) null);
      // DatabaseNameValidator checks this value. The first two flags are true, as they are for
      // servername, serverpath, portnumber and user.
      properties().define("databasename|db", true, true, false, (String) null, (PropertyValidator) DatabaseNameValidator.INSTANCE);
      properties().define("!ddtdbg.jitalerterrors", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("!ddtdbg.jitalertexceptions", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("!ddtdbg.jitbytesperline", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("!ddtdbg.jitenable", false, false, false, (Boolean) null, (PropertyValidator) null);
      // The only property checked by LogLevelValidator; the other jit debug properties take no
      // validator.
      properties().define("!ddtdbg.jitloglevel", false, false, false, (String) null, (PropertyValidator) LogLevelValidator.INSTANCE);
      properties().define("!ddtdbg.jitmaxbytes", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("!ddtdbg.jitmaxelements", false, false, false, (Integer) null, (PropertyValidator) null);
      // The literal false is boxed to a Boolean default. So this one, protocoltraceenable,
      // protocoltracefile and protocoltracescope get false, while jitenable, defined with
      // (Boolean) null, gets no default.
      properties().define("!ddtdbg.protocoltraceebcdic", false, false, false, false, null);
      properties().define("!ddtdbg.protocoltraceenable", false, false, false, false, null);
      properties().define("!ddtdbg.protocoltracefile", false, false, false, false, null);
      properties().define("!ddtdbg.protocoltracelocation", false, false, false, (String) null, (PropertyValidator) null);
      // The literal 0 boxes to Integer, giving a zero default with no bounds; protocoltracemaxline
      // does the same.
      properties().define("!ddtdbg.protocoltracemaxbytes", false, false, false, 0, null);
      properties().define("!ddtdbg.protocoltracemaxline", false, false, false, 0, null);
      properties().define("!ddtdbg.protocoltraceprefix", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("!ddtdbg.protocoltracescope", false, false, false, false, null);
      // The default here comes from PROTOCOL_TRACE_SCOPE_EXIT and the next one from
      // PROTOCOL_TRACE_SHOW_TIME. Both are false, and each constant feeds only its own definition
      // in this class.
      properties().define("!ddtdbg.protocoltracescopeexit", false, false, false, AutoRESTDriverProperties.PROTOCOL_TRACE_SCOPE_EXIT, null);
      properties().define("!ddtdbg.protocoltraceshowtime", false, false, false, AutoRESTDriverProperties.PROTOCOL_TRACE_SHOW_TIME, null);
      // debugplayback and debugrecord share DebugRecordingValidator.INSTANCE, so a change there
      // affects both.
      properties().define("debugplayback|dbgplayback", false, false, false, (String) null, (PropertyValidator) DebugRecordingValidator.INSTANCE);
      properties().define("debugrecord|dbgrecord", false, false, false, (String) null, (PropertyValidator) DebugRecordingValidator.INSTANCE);
      // Default "Round" from DECIMAL_ROUNDING_ROUND, limited to DECIMAL_ROUNDING_METHODS.
      properties().define("!decimalroundingmethod|drm", true, true, false, AutoRESTDriverProperties.DECIMAL_ROUNDING_ROUND, PropertyChoices.DECIMAL_ROUNDING_METHODS, null);
      // The raw Map cast picks the Map-valued overload; no default map is given.
      properties().define("!defaultqueryoptions|dqo", false, false, false, (Map) null, (PropertyValidator) null);
      properties().define("description|desc", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("!domain|dom", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("enablebulkload|ebl", false, false, false, (Boolean) null, (PropertyValidator) null);
      // Unlike most names, this one is in mixed case, as are hostNameInCertificate, loginTimeout
      // and authenticationMethod. The default "SSL" comes from ENCRYPTION_SSL.
      properties().define("encryptionMethod|em", true, true, false, AutoRESTDriverProperties.ENCRYPTION_SSL, PropertyChoices.ENCRYPTION_METHODS, null);
      properties().define("!enforcedecimaldoublerounding|eddr", false, false, false, AutoRESTDriverProperties.ENFORCE_DECIMAL_ROUNDING, null);
      properties().define("extendedoptions|xo", false, false, false, (String) null, (PropertyValidator) null);
      // Default "NonAtomic" from FAILOVER_NON_ATOMIC, limited to FAILOVER_GRANULARITIES.
      properties().define("failovergranularity|fg", false, false, false, AutoRESTDriverProperties.FAILOVER_NON_ATOMIC, PropertyChoices.FAILOVER_GRANULARITIES, null);
      // No default, only the FAILOVER_MODES choice list, whereas failovergranularity above has
      // one.
      properties().define("failovermode|fm", false, false, false, null, PropertyChoices.FAILOVER_MODES, null);
      properties().define("failoverpreconnect|fp", false, false, false, (Boolean) null, (PropertyValidator) null);
      // Default 100 from FETCH_SIZE_DEFAULT, checked by SizeValidator, which wsfetchsize and
      // wspoolsize also use. No numeric bounds are passed.
      properties().define("fetchsize|fs", false, false, false, AutoRESTDriverProperties.FETCH_SIZE_DEFAULT, SizeValidator.INSTANCE);
      properties().define("hostNameInCertificate|hnic", false, false, false, (String) null, (PropertyValidator) null);
      // The first flag is true here, as for the other two httpcache properties and
      // refreshdirtycache. The default false comes from HTTP_CACHE_SHARE.
      properties().define("!httpcacheshare|hcsh", true, false, false, AutoRESTDriverProperties.HTTP_CACHE_SHARE, null);
      // The default is boxed as a Long to match the long bounds. The maximum, 137438953472, is
      // above Integer.MAX_VALUE, so these constants must stay long.
      properties().define("!httpcachesize|hcsz", true, false, false, Long.valueOf(AutoRESTDriverProperties.HTTP_CACHE_SIZE_DEFAULT), AutoRESTDriverProperties.HTTP_CACHE_SIZE_MIN, AutoRESTDriverProperties.HTTP_CACHE_SIZE_MAX, null);
      // No default; bounds are 0..3600 from HTTP_CACHE_TIMEOUT_MIN and HTTP_CACHE_TIMEOUT_MAX.
      properties().define("!httpcachetimeout|hcto", true, false, false, (Integer) null, AutoRESTDriverProperties.HTTP_CACHE_TIMEOUT_MIN, AutoRESTDriverProperties.HTTP_CACHE_TIMEOUT_MAX, (PropertyValidator) null);
      properties().define("importstatementpool|isp", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("initializationstring|is", false, false, false, (String) null, (PropertyValidator) null);
      // Integer with no default and no bounds, like maxpoolsize and minpoolsize below.
      properties().define("initialpoolsize|inps", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("!injectinclause|inc", false, false, false, AutoRESTDriverProperties.INJECT_IN_CLAUSE, null);
      // Default 2048 from INSENSITIVE_BUFFER_SIZE, with no bounds passed.
      properties().define("insensitiveresultsetbuffersize|irsb", false, false, false, AutoRESTDriverProperties.INSENSITIVE_BUFFER_SIZE, null);
      // Default 100, lower bound JDBC_BEHAVIOR_MIN (0), upper bound Integer.MAX_VALUE. Changing
      // JDBC_BEHAVIOR_MIN also moves this lower bound.
      properties().define("invalueslimit|ivl", false, false, false, AutoRESTDriverProperties.IN_VALUES_LIMIT, AutoRESTDriverProperties.JDBC_BEHAVIOR_MIN, Integer.MAX_VALUE, null);
      properties().define("!istlstunnel|tlst", false, false, false, (Boolean) null, (PropertyValidator) null);
      properties().define("javadoubletostring|jd2s", false, false, false, (Boolean) null, (PropertyValidator) null);
      // The default is the literal 1, which equals JDBC_BEHAVIOR_MAX. The 0..1 range allows only
      // two settings.
      properties().define("jdbcbehavior|jb", false, false, false, 1, AutoRESTDriverProperties.JDBC_BEHAVIOR_MIN, AutoRESTDriverProperties.JDBC_BEHAVIOR_MAX, null);
      // keypassword, keystorepassword and truststorepassword share the three-argument form, with
      // the flag set to true and no validator.
      properties().define("keypassword|kp", true, null);
      // keystore and truststore carry the same true, true flags as servername and databasename,
      // while their passwords use the three-argument form.
      properties().define("keystore|ks", true, true, false, (String) null, (PropertyValidator) null);
      properties().define("keystorepassword|ksp", true, null);
      properties().define("loadbalancing|lb", false, false, false, (Boolean) null, (PropertyValidator) null);
      properties().define("loadlibrarypath|dll", false, false, false, (String) null, (PropertyValidator) null);
      // The default is the file name "ddlogging.properties" from LOG_CONFIG_FILE_NAME, a String
      // default passed through the six-argument form.
      properties().define("logconfigfile|lgcf", false, false, false, AutoRESTDriverProperties.LOG_CONFIG_FILE_NAME, null);

      // No default; bounds are 0..86400 from LOGIN_TIMEOUT_MIN and LOGIN_TIMEOUT_MAX.
      properties().define("loginTimeout|lt", false, false, false, (Integer) null, AutoRESTDriverProperties.LOGIN_TIMEOUT_MIN, AutoRESTDriverProperties.LOGIN_TIMEOUT_MAX, (PropertyValidator) null);

      properties().define("logoffuri|o2lu", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("maxidletime|mxit", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("maxpooledstatements|mxpo", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("maxpoolsize|mxps", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("minpoolsize|mnps", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("oauthcode|oac", false, null);
      // Validated by PasswordValidator. Of the three-argument definitions, only this one and
      // securitytoken pass a validator.
      properties().define("password|pwd", true, PasswordValidator.INSTANCE);

      // PORT_MIN is both the default and the lower bound, so the default is 0 and the range is
      // 0..65535.
      properties().define("portnumber|port", true, true, false, AutoRESTDriverProperties.PORT_MIN, AutoRESTDriverProperties.PORT_MIN, AutoRESTDriverProperties.PORT_MAX, null);

      properties().define("!preexecutecorrelated|pec", false, false, false, AutoRESTDriverProperties.PRE_EXECUTE_CORRELATED, null);
      properties().define("programid|prog", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("propertycycle|pcyc", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("proxyhost|pxhn", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("proxypassword|pxpw", true, null);

      // No default; bounds are 0..65535, the same span as portnumber.
      properties().define("proxyport|pxpt", false, false, false, (Integer) null, AutoRESTDriverProperties.PROXY_PORT_MIN, AutoRESTDriverProperties.PROXY_PORT_MAX, (PropertyValidator) null);

      properties().define("proxyuser|pxun", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("querytimeout|qt", false, false, false, (Integer) null, (PropertyValidator) null);
      // Default "SecureRandom", limited to the RANDOM_GENERATORS choices.
      properties().define("randomgenerator|rand", false, false, false, AutoRESTDriverProperties.RANDOM_GENERATOR_DEFAULT, PropertyChoices.RANDOM_GENERATORS, null);

      // The range is 0..100.
      properties().define("readahead|ra", false, false, false, (Integer) null, AutoRESTDriverProperties.READ_AHEAD_MIN, AutoRESTDriverProperties.READ_AHEAD_MAX, (PropertyValidator) null);

      properties().define("readonly|ro", false, false, false, (Boolean) null, (PropertyValidator) null);
      properties().define("!recordrestevents|ddrx", false, false, false, AutoRESTDriverProperties.RECORD_REST_EVENTS, null);
      properties().define("redirecturi|o2ru", false, false, false, (String) null, (PropertyValidator) null);
      // Default true from REFRESH_DIRTY_CACHE. The only other true defaults are those of
      // enforcedecimaldoublerounding, usesystemproxyoptions and validateservercertificate.
      properties().define("refreshdirtycache|rdc", true, false, false, AutoRESTDriverProperties.REFRESH_DIRTY_CACHE, null);
      properties().define("refreshschema|rs", false, false, false, AutoRESTDriverProperties.REFRESH_SCHEMA, null);
      properties().define("refreshtoken|rtok", true, null);
      properties().define("registerstatementpoolmonitormbean|rspm", false, false, false, (Boolean) null, (PropertyValidator) null);
      properties().define("resultsetmetadataoptions|rsmdo", false, false, false, (Integer) null, (PropertyValidator) null);
      properties().define("rolename|role", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("schemamap|smp", true, true, false, (String) null, (PropertyValidator) null);
      // Default "Both" from SCHEMA_VIEW_DEFAULT, limited to PropertyChoices.SCHEMA_VIEWS.
      properties().define("!schemaview|svw", false, false, false, AutoRESTDriverProperties.SCHEMA_VIEW_DEFAULT, PropertyChoices.SCHEMA_VIEWS, null);

      // Bounds are SCOPE_MIN_ONE..SCOPE_MAX (1..61440); SCOPE_MIN (0) is not used here.
      properties().define("scope|oas", false, false, false, (String) null, AutoRESTDriverProperties.SCOPE_MIN_ONE, AutoRESTDriverProperties.SCOPE_MAX,
                     (PropertyValidator) null);

      properties().define("securerandomalgorithm|sra", false, false, false, (String) null, (PropertyValidator) null);
      // Checked by SecurityTokenValidator, which demands a value only when authenticationMethod is
      // UrlParameter or HttpHeader.
      properties().define("securitytoken|st", true, SecurityTokenValidator.INSTANCE);
      // servername and serverpath, like schemamap above, are String settings with no default and
      // both leading flags true.
      properties().define("servername|srvr", true, true, false, (String) null, (PropertyValidator) null);
      properties().define("serverpath|srvp", true, true, false, (String) null, (PropertyValidator) null);
      properties().define("spyattributes|spy", false, false, false, (String) null, (PropertyValidator) null);
      properties().define("stmtcalllimit|scl", false, false, false, (Integer) null, (PropertyValidator) null);
      // Default "ErrorAlways", while stmtcalllimit itself has no default.
      properties().define("stmtcalllimitbehavior|sclb", false, false, false, AutoRESTDriverProperties.STMT_CALL_LIMIT_BEHAVIOR, PropertyChoices.STMT_CALL_LIMIT_BEHAVIORS, null);
      // Default "Truncate", where binarytruncationmethod defaults to "Keep".
      properties().define("!stringtruncationmethod|stm", true, true, false, AutoRESTDriverProperties.STRING_TRUNCATION_DEFAULT, PropertyChoices.STRING_TRUNCATION_METHODS, null);
      // Default "Local" from TIMEZONE_DEFAULT, within TIME_LITERAL_TIMEZONES.
      properties().define("!timeliteraldefaulttimezone|tltz", false, false, false, AutoRESTDriverProperties.TIMEZONE_DEFAULT, PropertyChoices.TIME_LITERAL_TIMEZONES, null);
      properties().define("tokenuri|o2tu", false, false, false, (String) null, (PropertyValidator) null);
      // Default "NoTransactions" from TRANSACTION_MODE_DEFAULT.
      properties().define("transactionmode|tm", false, false, false, AutoRESTDriverProperties.TRANSACTION_MODE_DEFAULT, PropertyChoices.TRANSACTION_MODES, null);
      properties().define("truststore|ts", true, true, false, (String) null, (PropertyValidator) null);
      properties().define("truststorepassword|tsp", true, null);
      // Apart from names that start with "!", this is the only one defined without a "|" alias.
      properties().define("user", true, true, false, (String) null, (PropertyValidator) null);
      // Default true from USE_SYSTEM_PROXY.
      properties().define("!usesystemproxyoptions|pxup", false, false, false, AutoRESTDriverProperties.USE_SYSTEM_PROXY, null);
      properties().define("!validateisclosed|vis", false, false, false, (Boolean) null, (PropertyValidator) null);
      // Default true from VALIDATE_SERVER_CERTIFICATE.
      properties().define("validateservercertificate|vsc", false, false, false, AutoRESTDriverProperties.VALIDATE_SERVER_CERTIFICATE, null);
      properties().define("!workarounds|wa", false, false, false, (Integer) null, (PropertyValidator) null);
      // The default of 10000 equals WS_FETCH_SIZE_MAX, so it sits at the top of the 0..10000
      // range.
      properties().define("wsfetchsize|wsfs", false, false, false, AutoRESTDriverProperties.WS_FETCH_SIZE_DEFAULT, AutoRESTDriverProperties.WS_FETCH_SIZE_MIN,
                     AutoRESTDriverProperties.WS_FETCH_SIZE_MAX, SizeValidator.INSTANCE);
      // Default WS_POOL_SIZE_MIN (1), lower bound WS_RETRY_COUNT_MIN (0), upper bound
      // WS_POOL_SIZE_MAX (1000). Changing WS_RETRY_COUNT_MIN also moves this lower bound.
      properties().define("wspoolsize|wsps", false, false, false, AutoRESTDriverProperties.WS_POOL_SIZE_MIN, AutoRESTDriverProperties.WS_RETRY_COUNT_MIN,
                     AutoRESTDriverProperties.WS_POOL_SIZE_MAX, SizeValidator.INSTANCE);
      // Default 5, with no bounds passed, unlike wstimeout below.
      properties().define("wsretrycount|wsrc", false, false, false, AutoRESTDriverProperties.WS_RETRY_COUNT_DEFAULT, null);
      // Default 120 within 0..2147483.
      properties().define("wstimeout|wst", false, false, false, AutoRESTDriverProperties.WS_TIMEOUT_DEFAULT, AutoRESTDriverProperties.WS_TIMEOUT_MIN,
                     AutoRESTDriverProperties.WS_TIMEOUT_MAX, null);
      // Six of these names are passed as method names in createAuthMethods, and
      // SecurityTokenValidator compares against two of them. Keep all the spellings in step. The
      // default, AUTH_NONE, is "None".
      properties().define("authenticationMethod|am", true, true, false, AutoRESTDriverProperties.AUTH_NONE, new String[] { "None", "UrlParameter", "HttpHeader", "Basic", "OAuth2", "Digest", "Custom" }, null);
   }

   /**
    * The array order, None, UrlParameter, HttpHeader, Basic, OAuth2, Digest and Custom, follows
    * the authenticationMethod choice list. NoneAuthMethod is the only one built without a name
    * argument.
    */
   @Override
   public AuthMethod[] createAuthMethods() {
      // Builds a new array on each call. The string arrays name properties defined in the
      // constructor ("securitytoken", "authheader", "clientid" and so on), so renaming a property
      // means updating these lists. The OAuth2 entry alone lists thirteen of them.
      return new AuthMethod[] { new NoneAuthMethod(), new UrlParameterAuthMethod("UrlParameter", null, new String[] { "securitytoken" }, new String[] { "authparam", "securitytoken" }), new HttpHeaderAuthMethod("HttpHeader", null, new String[] { "authheader", "securitytoken" }), new BasicAuthMethod("Basic", null, null, null, new String[] { "user", "password", "authheader" }), new OAuth2AuthMethod("OAuth2", null, null, true, false, null, null, null, null, null, null, null, null, new String[] { "user", "password", "clientid", "clientsecret", "clientcredentialsmode", "accesstoken", "refreshtoken", "oauthcode", "scope", "authuri", "tokenuri", "redirecturi", "logoffuri" }), new DigestAuthMethod("Digest", null, null), new CustomAuthMethod("Custom", new String[] { "customauthparams" }, new String[] { "user", "password", "customauthparams" }) };
   }

   /**
    * Declared after the constructor, yet initialized before every static below it. The constructor
    * still sees correct values only because each other field here is a compile-time constant (a
    * primitive or a String literal) that is inlined. A non-constant static added below and used in
    * the constructor would still hold null or 0 when INSTANCE is built.
    */
   public static final AutoRESTDriverProperties INSTANCE = new AutoRESTDriverProperties();
   /**
    * Every constant here is a compile-time constant, so any class using one gets its value copied
    * in at compile time and must be recompiled after a change. This one also matches the first
    * literal in the authenticationMethod choice list, which is written out separately.
    */
   public static final String AUTH_NONE = "None";
   public static final String KEEP_BINARY_TRUNCATION = "Keep";
   public static final int BULK_LOAD_BATCH_SIZE = 10000;
   public static final int CATALOG_OPTIONS = 2;
   public static final int CONNECTION_RETRY_COUNT = 5;
   public static final int CONNECTION_RETRY_DELAY = 1;
   public static final int CONVERT_NULL = 1;
   public static final String CREATE_MAP_DEFAULT = "Session";
	/**
	 * Also the long name of a property, so renaming it renames that property. It is the only
	 * constant spliced into a property name.
	 */
	public static final String CUSTOM_AUTH_PARAMS = "CustomAuthParams";
   public static final boolean HTTP_CACHE_SHARE = false;
   public static final boolean ENABLE_BULK_LOAD = false;
   public static final boolean LOAD_BALANCING = false;
   public static final int LOGIN_TIMEOUT_MIN = 0;
   public static final int PORT_MIN = 0;
   public static final boolean SPY_ENABLED = false;
   public static final boolean PROTOCOL_TRACE_SHOW_TIME = false;
   public static final boolean PROTOCOL_TRACE_SCOPE_EXIT = false;
   public static final String DECIMAL_ROUNDING_ROUND = "Round";
   public static final String ENCRYPTION_SSL = "SSL";
   public static final boolean VALIDATE_SERVER_CERTIFICATE = true;
   public static final String FAILOVER_NON_ATOMIC = "NonAtomic";
   public static final int FETCH_SIZE_DEFAULT = 100;
   public static final boolean AUTO_RECONNECT = false;
   public static final long HTTP_CACHE_SIZE_MIN = 0;
   public static final long HTTP_CACHE_SIZE_DEFAULT = 0;
   /**
    * 137438953472 = 2^37 = 128 × 1024^3. It needs the L suffix because it exceeds the int range.
    */
   public static final long HTTP_CACHE_SIZE_MAX = 137438953472L;
   public static final int HTTP_CACHE_TIMEOUT_MIN = 0;
   public static final int HTTP_CACHE_TIMEOUT_MAX = 3600;
   public static final boolean INJECT_IN_CLAUSE = false;
   public static final int INSENSITIVE_BUFFER_SIZE = 2048;
   public static final int IN_VALUES_LIMIT = 100;
   /**
    * Lower bound of both jdbcbehavior and invalueslimit, so changing it moves two ranges.
    */
   public static final int JDBC_BEHAVIOR_MIN = 0;
   /**
    * jdbcbehavior passes the literal 1 as its default, not this constant, so lowering this to 0
    * would leave that default above the range.
    */
   public static final int JDBC_BEHAVIOR_MAX = 1;
   public static final int SCOPE_MIN = 0;
   public static final int SCOPE_MIN_ONE = 1;

   public static final String LOG_CONFIG_FILE_NAME = "ddlogging.properties";

   public static final int CONNECTION_IDLE_TIME_MIN = 0;
   /**
    * 86400 = 24 × 60 × 60.
    */
   public static final int LOGIN_TIMEOUT_MAX = 86400;
   /**
    * PROXY_PORT_MIN and PROXY_PORT_MAX repeat PORT_MIN and PORT_MAX as separate constants, so the
    * proxyport and portnumber ranges can change apart.
    */
   public static final int PROXY_PORT_MIN = 0;
   public static final int QUERY_TIMEOUT_MIN = 0;
   /**
    * 65535 = 2^16 − 1, the largest value of an unsigned 16-bit TCP or UDP port field.
    */
   public static final int PORT_MAX = 65535;
   public static final boolean PRE_EXECUTE_CORRELATED = false;
   public static final int READ_AHEAD_MIN = 0;
   public static final int PROXY_PORT_MAX = 65535;
   public static final String RANDOM_GENERATOR_DEFAULT = "SecureRandom";
   public static final int RESULT_SET_MIN = 0;
   public static final int READ_AHEAD_MAX = 100;
   public static final boolean RECORD_REST_EVENTS = false;
   public static final boolean REFRESH_DIRTY_CACHE = true;
   public static final boolean REFRESH_SCHEMA = false;
   public static final String SCHEMA_VIEW_DEFAULT = "Both";
   /**
    * 61440 = 60 × 1024.
    */
   public static final int SCOPE_MAX = 61440;
   public static final String STMT_CALL_LIMIT_BEHAVIOR = "ErrorAlways";
   public static final String STRING_TRUNCATION_DEFAULT = "Truncate";
   public static final String TIMEZONE_DEFAULT = "Local";

   public static final String TRANSACTION_MODE_DEFAULT = "NoTransactions";

   public static final boolean USE_SYSTEM_PROXY = true;
   public static final boolean ENFORCE_DECIMAL_ROUNDING = true;

   /**
    * Equal to WS_FETCH_SIZE_MAX. Raising only the maximum would leave the default below the top,
    * and lowering only the maximum, say to 5000, would leave the default of 10000 out of range.
    */
   public static final int WS_FETCH_SIZE_DEFAULT = 10000;
   public static final int WS_FETCH_SIZE_MIN = 0;
   public static final int WS_FETCH_SIZE_MAX = 10000;
   /**
    * Used as the wspoolsize default of 1. That property's lower bound is WS_RETRY_COUNT_MIN, 0, so
    * a value of 0 is within the bounds even though the default is 1.
    */
   public static final int WS_POOL_SIZE_MIN = 1;
   public static final int WS_RETRY_COUNT_MIN = 0;
   public static final int WS_POOL_SIZE_MAX = 1000;
   public static final int WS_RETRY_COUNT_DEFAULT = 5;
   public static final int WS_TIMEOUT_DEFAULT = 120;
   public static final int WS_TIMEOUT_MIN = 0;
   /**
    * 2147483 is Integer.MAX_VALUE (2147483647) divided by 1000 and truncated, so 2147483 × 1000 =
    * 2147483000 still fits in an int.
    */
   public static final int WS_TIMEOUT_MAX = 2147483;
}
