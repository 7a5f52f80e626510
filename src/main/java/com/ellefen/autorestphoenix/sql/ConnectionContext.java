package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.api.BaseConnection2;
import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.core.LoadLog;
import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.io.UpdateCommand;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.metadata.MetadataBase;
import com.ellefen.autorestphoenix.api.metadata.NameMapper;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.schematool.SchemaItem;
import com.ellefen.autorestphoenix.sql.lib.FileStore;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;

import org.hsqldb.Tokens;
import org.hsqldb.jdbc.JDBCDriver;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The context of a connection: its adapter connection, the catalog, and the private SQL engine
 * database that holds one schema per group of the catalog and one table per table (with child
 * tables for normalized collections). Before a statement runs, the REST tables it names are
 * loaded from the service; the engine then runs the statement as written. The engine makes a
 * context current on the thread that runs one of its statements, and clears it afterwards.
 */
public class ConnectionContext
{
    /**
     * The schema of the SYSTEM_TABLES view that adds NORMALIZATION_TYPE.
     */
    static final String SYSTEM_SCHEMA = "SYSTEM_PHOENIX";

    private static final ThreadLocal<ConnectionContext> CURRENT = new ThreadLocal<ConnectionContext>();

    private final LoadLog log;

    private Connection2 adapter;
    private MetadataAdapter catalog;
    private Connection database;
    private final Map<String, EngineTable> tables = new TreeMap<String, EngineTable>();

    public ConnectionContext(LoadLog log) {
        this.log = log;
    }

    /**
     * The context of the statement running on this thread, or null.
     */
    public static ConnectionContext current() {
        return CURRENT.get();
    }

    /**
     * Makes the context current on this thread (null clears it) and returns the one it replaces.
     */
    public static ConnectionContext setCurrent(ConnectionContext context) {
        ConnectionContext previous = CURRENT.get();
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
        return previous;
    }

    public LoadLog getLog() {
        return log;
    }

    /**
     * Opens the adapter connection, loads its catalog and builds the engine database. Relative
     * paths are read from the working directory; the kept catalog is in the Config file's
     * directory, else in the working directory.
     *
     * @param catalogName the name of the catalog (the connection's schema name)
     * @param props       the connection's internal settings: "database" names the engine
     *                    database, "cloudschema" its default schema
     */
    public static ConnectionContext open(DriverDescriptor descriptor, PropertyInfo settings, PropertyInfo managed,
            DriverRegistry registry, String catalogName, Properties props) throws SQLException {
        ConnectionContext context = new ConnectionContext(new LoadLog());
        ConnectionContext previous = setCurrent(context);
        try {
            File directory = directory(managed.getUriProperty("Config"));
            StreamSource source = new StreamSource(new File(System.getProperty("user.dir")), false);
            context.adapter = descriptor.createConnection(source, settings, managed, registry);
            context.catalog = descriptor.createMetadataAdapter(registry, managed);
            int mode = settings.getIntValue("createmap");
            context.catalog.load(context.adapter, new Catalog(catalogName, new FileStore(mode == 2 ? null : directory), mode));
            ArrayList<SchemaItem> items = new ArrayList<SchemaItem>();
            context.catalog.addSchemaItems(context.adapter, items);

            String id = props.getProperty(BaseConnection2.CONNECTION_ID_KEY, UUID.randomUUID().toString());
            Properties login = new Properties();
            login.setProperty("user", "SA");
            login.setProperty("password", "");
            context.database = new JDBCDriver().connect("jdbc:hsqldb:mem:" + props.getProperty("database", "") + '_' + id + ";shutdown=true", login);
            NameMapper names = descriptor.newNameMapper().attach((MetadataBase) context.catalog).setReservedWords(context::isReserved);
            context.build(items, names, settings, props.getProperty("cloudschema"));
            return context;
        } catch (RuntimeException | SQLException ex) {
            context.close();
            throw ex;
        } finally {
            setCurrent(previous);
        }
    }

    private static File directory(URI config) {
        if (config != null && (config.getScheme() == null || "file".equalsIgnoreCase(config.getScheme()))) {
            File file = config.getScheme() == null ? new File(config.getPath()) : new File(config);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                return parent;
            }
        }
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Creates a schema per group and the tables, the view that adds NORMALIZATION_TYPE to
     * SYSTEM_TABLES, and makes the default schema current.
     */
    private void build(ArrayList<SchemaItem> items, NameMapper names, PropertyInfo settings, String defaultSchema) throws SQLException {
        try (java.sql.Statement statement = database.createStatement()) {
            statement.execute("CREATE SCHEMA " + SYSTEM_SCHEMA);
            statement.execute("CREATE TABLE " + SYSTEM_SCHEMA + ".NORMALIZATION (TABLE_SCHEM VARCHAR(128), TABLE_NAME VARCHAR(128), NORMALIZATION_TYPE VARCHAR(16))");
            statement.execute("CREATE VIEW " + SYSTEM_SCHEMA + ".SYSTEM_TABLES AS SELECT t.*, n.NORMALIZATION_TYPE FROM INFORMATION_SCHEMA.SYSTEM_TABLES t"
                    + " LEFT JOIN " + SYSTEM_SCHEMA + ".NORMALIZATION n ON n.TABLE_SCHEM = t.TABLE_SCHEM AND n.TABLE_NAME = t.TABLE_NAME"
                    + " WHERE t.TABLE_SCHEM <> '" + SYSTEM_SCHEMA + "'");
        }
        String current = null;
        try (PreparedStatement row = database.prepareStatement("INSERT INTO " + SYSTEM_SCHEMA + ".NORMALIZATION VALUES (?, ?, ?)")) {
            for (SchemaItem item : items) {
                String schema = names.getSchemaName(item.getSchemaName());
                if (!hasSchema(schema)) {
                    try (java.sql.Statement statement = database.createStatement()) {
                        statement.execute("CREATE SCHEMA " + DriverRegistry.quoteName(schema));
                    }
                }
                if (current == null || schema.equalsIgnoreCase(defaultSchema)) {
                    current = schema;
                }
                TableNode node = item.getTable();
                EngineTable table = new EngineTable(node, schema, names.getTableName(node), null, names, settings, null);
                table.create(database, row);
                register(table);
            }
        }
        if (current != null) {
            database.setSchema(current);
        }
    }

    /**
     * True when the engine reads the word, unquoted, as something other than a column of that
     * name: its reserved words (FROM, AT) and the words it reads as values (USER, TRUE).
     */
    private boolean isReserved(String word) {
        if (!Tokens.isKeyword(word)) {
            return false;
        }
        try (java.sql.Statement statement = database.createStatement();
                ResultSet rs = statement.executeQuery("SELECT " + word + " FROM (VALUES (0)) AS T (" + DriverRegistry.quoteName(word) + ')')) {
            return !rs.next() || !"0".equals(rs.getString(1));
        } catch (SQLException ex) {
            return true;
        }
    }

    private boolean hasSchema(String schema) {
        for (EngineTable table : tables.values()) {
            if (table.schema.equals(schema)) {
                return true;
            }
        }
        return false;
    }

    private void register(EngineTable table) {
        tables.put(table.schema + '.' + table.name, table);
        for (EngineTable child : table.children) {
            register(child);
        }
    }

    public Connection getDatabase() {
        return database;
    }

    /**
     * The version of the service the catalog describes.
     */
    public String getVersion() {
        return catalog instanceof BaseDriver ? ((BaseDriver) catalog).getVersionString() : null;
    }

    /**
     * The statement as the caller gets it: a proxy of the engine's statement that loads the REST
     * tables before it runs (see {@link #prepare}).
     *
     * @param sql the SQL of a prepared statement, null for a plain statement
     */
    @SuppressWarnings("unchecked")
    public <T extends java.sql.Statement> T wrap(Connection owner, T statement, String sql) {
        Class<?> type = statement instanceof CallableStatement ? CallableStatement.class
                : statement instanceof PreparedStatement ? PreparedStatement.class : java.sql.Statement.class;
        return (T) Proxy.newProxyInstance(ConnectionContext.class.getClassLoader(), new Class<?>[] { type },
                new StatementHandler(this, owner, statement, sql));
    }

    /**
     * The metadata as the caller gets it: the driver's answers where it has them, the engine's
     * otherwise.
     */
    public DatabaseMetaData wrap(Object driverMetaData, DatabaseMetaData engineMetaData) {
        return (DatabaseMetaData) Proxy.newProxyInstance(ConnectionContext.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, new MetaDataHandler(driverMetaData, engineMetaData));
    }

    /**
     * Points a reference to INFORMATION_SCHEMA.SYSTEM_TABLES at the view that adds
     * NORMALIZATION_TYPE; any other SQL is returned as it is.
     */
    public String rewrite(String sql) {
        if (sql == null || !sql.toUpperCase(Locale.ROOT).contains("SYSTEM_TABLES")) {
            return sql;
        }
        Statement statement = parse(sql);
        boolean changed = false;
        if (statement != null) {
            for (Table table : StatementPlan.references(statement)) {
                if (table.getSchemaName() != null && StatementPlan.name(table.getSchemaName()).equals("INFORMATION_SCHEMA")
                        && StatementPlan.name(table.getName()).equals("SYSTEM_TABLES")) {
                    table.setSchemaName(SYSTEM_SCHEMA);
                    changed = true;
                }
            }
        }
        return changed ? statement.toString() : sql;
    }

    /**
     * Makes the statement's REST tables ready: each named table is loaded from the service, with
     * the WHERE terms on it pushed into the request where that cannot change the result. A change
     * to a REST table goes to the adapter, whose answer (an update count) is returned; null means
     * the engine runs the statement.
     *
     * @param parameters the values bound to the parameters of a prepared statement, by position
     */
    Integer prepare(String sql, Map<Integer, Object> parameters) throws SQLException {
        if (tables.isEmpty() || sql == null) {
            return null;
        }
        Statement statement = parse(sql);
        if (statement == null) {
            return null;
        }
        String schema = database.getSchema();
        StatementPlan plan = StatementPlan.of(statement, table -> find(table, schema), parameters);
        if (plan.changed != null) {
            return Integer.valueOf(adapter.executeUpdate(new UpdateCommand(plan.operation, (TableNode) plan.changed.node)));
        }
        for (Map.Entry<EngineTable, Predicate> load : plan.loads.entrySet()) {
            load.getKey().load(adapter, database, load.getValue());
        }
        return null;
    }

    private EngineTable find(Table table, String currentSchema) {
        String schema = table.getSchemaName() == null ? currentSchema : StatementPlan.name(table.getSchemaName());
        return tables.get(schema + '.' + StatementPlan.name(table.getName()));
    }

    /**
     * The statement read by the SQL parser, or null for SQL it does not read (the engine still
     * runs it, without loading).
     */
    private Statement parse(String sql) {
        try {
            return CCJSqlParserUtil.newParser(sql).Statement();
        } catch (Exception ex) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "not read: " + sql, ex);
            }
            return null;
        }
    }

    /**
     * Closes the engine database (which drops it) and the adapter connection.
     */
    public void close() throws SQLException {
        Connection engine = database;
        database = null;
        try {
            if (adapter != null) {
                adapter.close();
                adapter = null;
            }
        } finally {
            if (engine != null) {
                engine.close();
            }
        }
    }
}
