package com.ellefen.autorestphoenix.jdbc;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.props.PropertyItem;
import com.ellefen.autorestphoenix.sql.error.SqlErrors;
import com.ellefen.jdbc.autorestbase.BaseConnection;
import com.ellefen.jdbc.autorestbase.ConnectionProperties;
import com.ellefen.jdbc.autorestbase.ConnectionRegistry;
import com.ellefen.jdbc.autorestbase.DriverPropertySet;
import com.ellefen.jdbc.autorestbase.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A {@link Driver} whose URLs read "jdbc:datadirect:&lt;name&gt;:name=value;name=value", the name
 * being the driver class's name less "Driver" in any case ("jdbc:datadirect:autorest:Config=a.rest"
 * for AutoRESTDriver). Its connections are of the class &lt;Name&gt;ImplConnection in the driver's
 * package.
 */
public abstract class BaseJdbcDriver implements Driver
{
    public static final String URL_PREFIX = "jdbc:datadirect:";

    private final String name;

    protected BaseJdbcDriver() {
        name = StringUtil.stripSuffix(getClass().getSimpleName(), "Driver");
        String connectionClass = getClass().getPackage().getName() + '.' + name + "ImplConnection";
        try {
            ConnectionRegistry.register(name, Class.forName(connectionClass).asSubclass(BaseConnection.class));
        } catch (ClassNotFoundException ex) {
            // Without a connection class, connect reports the missing class.
        }
    }

    /**
     * The catalog name of a connection with these properties.
     */
    protected abstract String getSchemaName(ConnectionProperties props);

    @Override
    public boolean acceptsURL(String url) {
        return propertyText(url) != null;
    }

    /**
     * Properties given in info win over those in the URL. A driver error reaches the caller as an
     * SQLException with its SQL state and vendor code.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String text = propertyText(url);
        if (text == null) {
            return null;
        }
        BaseConnection made = ConnectionRegistry.getConnection(name);
        if (!(made instanceof BaseJdbcConnection)) {
            throw new SQLException("[AutoREST] no connection class " + name + "ImplConnection", "08001");
        }
        BaseJdbcConnection conn = (BaseJdbcConnection) made;
        DriverPropertySet definitions = new DriverPropertySet();
        conn.applyProps(definitions);
        ConnectionProperties props = properties(definitions, text, info);
        conn.driver = this;
        conn.info = props;
        try {
            conn.schemaName = getSchemaName(props);
            conn.applyConnectionProperties();
        } catch (RuntimeException ex) {
            conn.close();
            throw SqlErrors.toSQLException(ex);
        } catch (SQLException ex) {
            conn.close();
            throw ex;
        }
        return conn;
    }

    /**
     * One entry per property the driver defines and does not hide, with its value from the URL
     * and info, or its default.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        String text = propertyText(url);
        BaseConnection made = ConnectionRegistry.getConnection(name);
        if (text == null || !(made instanceof BaseJdbcConnection)) {
            return new DriverPropertyInfo[0];
        }
        DriverPropertySet definitions = new DriverPropertySet();
        ((BaseJdbcConnection) made).applyProps(definitions);
        ConnectionProperties props = properties(definitions, text, info);
        List<DriverPropertyInfo> result = new ArrayList<DriverPropertyInfo>();
        for (PropertyItem item : definitions.getItems()) {
            if (!item.isHidden()) {
                String value = props.getOption(item.getName());
                Object defaultValue = item.getDefaultValue();
                result.add(new DriverPropertyInfo(item.getName(), value != null ? value : defaultValue == null ? null : defaultValue.toString()));
            }
        }
        return result.toArray(new DriverPropertyInfo[0]);
    }

    /**
     * The first part of the registered descriptor's dotted version.
     */
    @Override
    public int getMajorVersion() {
        return versionPart(0);
    }

    @Override
    public int getMinorVersion() {
        return versionPart(1);
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * The driver class's simple name, e.g. "AutoRESTDriver".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The text after "jdbc:datadirect:&lt;name&gt;:" ("" when the URL ends with the name), or null
     * for a URL of another driver.
     */
    private String propertyText(String url) {
        if (url == null || !url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length())) {
            return null;
        }
        String rest = url.substring(URL_PREFIX.length());
        int colon = rest.indexOf(':');
        String driverName = colon < 0 ? rest : rest.substring(0, colon);
        if (!driverName.equalsIgnoreCase(name)) {
            return null;
        }
        return colon < 0 ? "" : rest.substring(colon + 1);
    }

    private static ConnectionProperties properties(DriverPropertySet definitions, String text, Properties info) {
        ConnectionProperties props = new ConnectionProperties(definitions);
        for (Map.Entry<Object, Object> entry : BaseConnection.parseOptions(text).entrySet()) {
            props.setProperty(entry.getKey().toString(), entry.getValue().toString());
        }
        if (info != null) {
            for (String key : info.stringPropertyNames()) {
                props.setProperty(key, info.getProperty(key));
            }
        }
        return props;
    }

    private int versionPart(int index) {
        DriverDescriptor descriptor = DriverRegistry.getDescriptor(this);
        String[] parts = descriptor == null || descriptor.getVersion() == null ? new String[0] : descriptor.getVersion().split("\\.");
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
