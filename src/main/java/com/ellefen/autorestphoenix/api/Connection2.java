package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.auth.AuthMethod;
import com.ellefen.autorestphoenix.api.auth.Authenticator;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.RequestLimits;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.RestRequest;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.ellefen.autorestphoenix.api.io.IoConnection;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.io.UpdateCommand;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.zephyr.ZephyrAdapter;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

import java.util.List;

/**
 * A driver's connection to its service: its properties, its authentication, the HTTP requests it
 * sends and the cursors it opens over the catalog it was loaded with.
 */
public abstract class Connection2 extends IoConnection
{
    /**
     * The setup a connection runs before its first cursor or update: binding the loaded catalog.
     */
    public class Initializer
    {
        public boolean isPending() {
            return !initialized;
        }

        public void initialize(Connection2 connection) {
            throw new UnsupportedOperationException("ADAPTER-PART-B");
        }
    }

    protected final DriverDescriptor descriptor;
    protected final StreamSource source;
    protected final DriverRegistry registry;

    private final PropertyInfo settings;
    private final PropertyInfo properties;
    private final Initializer initializer = new Initializer();
    private ConnectionMetadata metadata;
    private Authenticator authenticator;
    private boolean initialized;
    private int odataVersion;

    /**
     * @param settings the connection properties (user, authentication, servername, ws* ...)
     * @param properties the managed properties (Config, Sample, Table, SchemaFormat ...)
     */
    protected Connection2(DriverDescriptor descriptor, StreamSource source, PropertyInfo settings, PropertyInfo properties,
                          DriverRegistry registry) {
        this.descriptor = descriptor;
        this.source = source;
        this.settings = settings;
        this.properties = properties;
        this.registry = registry;
    }

    public DriverDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The local I/O the connection may do: its directory and whether it is restricted.
     */
    public StreamSource getStreamSource() {
        return source;
    }

    /**
     * The managed properties.
     */
    public PropertyInfo getProperties() {
        return properties;
    }

    /**
     * The connection properties.
     */
    public PropertyInfo getSettings() {
        return settings;
    }

    public abstract boolean supportsQueries();

    /**
     * The query in the service's own query language, or null when it has none.
     */
    public abstract String buildQuery(Query query) throws PhoenixException;

    public abstract ResultCursor openCursor(Query query, long sequence, boolean rowIdAsc) throws PhoenixException;

    public abstract int executeUpdate(UpdateCommand command);

    /**
     * The resolver that fills the requests' parameters from a query.
     */
    public abstract ParamResolver getTypeSystem();

    public ConnectionMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ConnectionMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Binds the loaded catalog to the connection.
     */
    public void applyMetadata(ConnectionMetadata metadata) {
        this.metadata = metadata;
        this.initialized = true;
    }

    public Initializer getInitializer() {
        return initializer;
    }

    public void setODataVersion(int version) {
        this.odataVersion = version;
    }

    /**
     * The authentication method the connection properties name.
     */
    public AuthMethod getAuthInfo() {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    public Authenticator getAuthenticator() {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    /**
     * True when the connection may not read local files or class-path resources.
     */
    public boolean isRestricted() {
        return source != null && source.isRestricted();
    }

    /**
     * True when a missing Config may default to "USER.rest" in the connection's directory.
     */
    public boolean allowsDefaultUri() {
        return !isRestricted();
    }

    public ErrorFactory getErrorFactory() {
        return new ErrorFactory();
    }

    /**
     * The address of a path of the service, with the parameters: an absolute path as it is, else
     * resolved against the adapter's host name, the servername setting, the adapter's base URI,
     * the configuration's address, then the connection's directory.
     *
     * @param adapter the catalog, or null for the connection's
     */
    public URIBuilder buildUri(CharSequence path, List<NameValuePair> params, BaseDriver adapter) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    /**
     * Sends the request with the connection's authentication, headers, timeouts and retries, and
     * applies the adapter's HTTP status rules to the response.
     *
     * @param limits the limits, or null for the connection's
     */
    public ServiceResponse execute(HttpRequestBase request, OperationType operation, RequestLimits limits,
                                   ResponseFormat format, String tag) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    public RestRequest createRequest(HttpRequestBase request, OperationType operation, ZephyrAdapter adapter,
                                     RequestLimits limits, String payload) {
        return new RestRequest(request, operation, adapter, limits, payload);
    }

    /**
     * The connection's request handler, made on first use.
     */
    public RequestHandler getRequestHandler() {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    /**
     * Releases the connection's request handler and HTTP client.
     */
    public void close() {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }
}
