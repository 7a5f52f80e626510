package com.ellefen.autorestphoenix.api.props;

/**
 * The allowed values of the connection properties that take one of a list. Values match in any
 * case and are stored in the spelling given here.
 */
public final class PropertyChoices
{
    public static final String[] BINARY_TRUNCATION_METHODS = { "Keep", "Truncate" };
    /** How OAuth2 client credentials are sent: as a Basic header or in the request body. */
    public static final String[] CLIENT_CREDENTIALS_MODES = { "Basic", "Body" };
    public static final String[] CREATE_MAP_OPTIONS = { "ForceNew", "NotExist", "Session" };
    public static final String[] DECIMAL_ROUNDING_METHODS = { "Round", "Truncate" };
    public static final String[] ENCRYPTION_METHODS = { "None", "SSL" };
    public static final String[] FAILOVER_GRANULARITIES = { "Atomic", "NonAtomic" };
    public static final String[] FAILOVER_MODES = { "Connect", "Extended", "Select" };
    public static final String[] RANDOM_GENERATORS = { "Random", "SecureRandom" };
    public static final String[] SCHEMA_VIEWS = { "Both", "Flattened", "Normalized" };
    public static final String[] STMT_CALL_LIMIT_BEHAVIORS = { "ErrorAlways", "ReturnResults" };
    public static final String[] STRING_TRUNCATION_METHODS = { "Keep", "Truncate" };
    public static final String[] TIME_LITERAL_TIMEZONES = { "Local", "UTC" };
    public static final String[] TRANSACTION_MODES = { "Ignore", "NoTransactions" };

    private PropertyChoices() {
    }
}
