package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.auth.AuthMethod;
import com.ellefen.autorestphoenix.api.auth.Authenticator;
import com.ellefen.autorestphoenix.api.auth.DefaultAuthMethod;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.DataBuffer;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.RequestLimits;
import com.ellefen.autorestphoenix.api.core.ResponseAction;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.ResponseRule;
import com.ellefen.autorestphoenix.api.core.RestRequest;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.api.io.IoConnection;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.io.UpdateCommand;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.props.PropertyCategory;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.zephyr.ZephyrAdapter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
            if (connection.getMetadata() == null) {
                throw ErrorFactory.create(ErrorCodes.ERROR_201, "no catalog loaded");
            }
            connection.applyMetadata(connection.getMetadata());
        }
    }

    /**
     * A URI's scheme, authority, path, query and fragment.
     */
    private static final Pattern URI_PARTS =
        Pattern.compile("(?:([a-zA-Z][a-zA-Z0-9+.-]*):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?", Pattern.DOTALL);

    protected final DriverDescriptor descriptor;
    protected final StreamSource source;

    private final PropertyInfo settings;
    private final PropertyInfo properties;
    private final Initializer initializer = new Initializer();
    private ConnectionMetadata metadata;
    private Authenticator authenticator;
    private LightStateFactory stateFactory;
    private CloseableHttpClient client;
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
    public abstract ParamResolver getParamResolver();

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
        PropertyCategory category = DriverRegistry.getPropertyCategory(descriptor.getTitle());
        String name = settings == null ? null : settings.getString("authenticationMethod");
        return category == null ? new DefaultAuthMethod() : category.getAuthenticationMethod(name);
    }

    /**
     * The connection's authenticator, made on first use from {@link #getAuthInfo()}.
     */
    public Authenticator getAuthenticator() {
        if (authenticator == null) {
            authenticator = new Authenticator(this, getAuthInfo());
        }
        return authenticator;
    }

    /**
     * The address of the connection's configuration, or null when it has none.
     */
    public abstract URI getUri();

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

    /**
     * The address of a path of the service, with the parameters: an absolute path as it is, else
     * resolved against the adapter's host name, the servername setting, the adapter's base URI,
     * the configuration's address, then the connection's directory.
     *
     * @param adapter the catalog, or null for the connection's
     */
    public URIBuilder buildUri(CharSequence path, List<NameValuePair> params, BaseDriver adapter) {
        if (adapter == null && metadata != null) {
            adapter = metadata.getAdapter();
        }
        try {
            URI uri = toUri(path == null ? "" : path.toString());
            if (!uri.isAbsolute()) {
                uri = baseUri(adapter).resolve(uri);
            }
            URIBuilder builder = new URIBuilder(uri);
            if (params != null) {
                builder.addParameters(params);
            }
            return builder;
        } catch (URISyntaxException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * The text as a URI: as it is when it is one, else with the characters a URI may not hold
     * quoted.
     */
    private static URI toUri(String text) throws URISyntaxException {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            Matcher m = URI_PARTS.matcher(text);
            m.matches();
            return new URI(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
        }
    }

    private URI baseUri(BaseDriver adapter) throws URISyntaxException {
        String host = adapter == null ? null : adapter.hostname;
        if (StringUtils.isBlank(host) && settings != null) {
            host = settings.getString("servername");
        }
        if (!StringUtils.isBlank(host)) {
            host = host.trim();
            return toUri((host.contains("://") ? "" : "https://") + host + (host.endsWith("/") ? "" : "/"));
        }
        File directory = source == null || source.getDirectory() == null ? new File("") : source.getDirectory();
        URI base = new File(directory.getAbsoluteFile(), "").toURI();
        if (!base.getPath().endsWith("/")) {
            base = new URI(base.getScheme(), base.getAuthority(), base.getPath() + '/', null, null);
        }
        if (adapter != null && !StringUtils.isBlank(adapter.getBaseUri())) {
            return base.resolve(toUri(adapter.getBaseUri()));
        }
        URI config = getUri();
        return config == null ? base : base.resolve(config);
    }

    /**
     * Sends the request with the connection's authentication, headers, timeouts and retries, and
     * applies the adapter's HTTP status rules to the response.
     *
     * @param limits the limits, or null for the connection's
     */
    public ServiceResponse execute(HttpRequestBase request, OperationType operation, RequestLimits limits,
                                   ResponseFormat format, String tag) {
        BaseDriver adapter = metadata == null ? null : metadata.getAdapter();
        if (limits == null) {
            limits = new RequestLimits(settings.getIntValue("wstimeout"), settings.getIntValue("wsretrycount"));
        }
        request.setConfig(requestConfig(limits.getTimeoutSeconds()));
        if (!request.containsHeader(CoreUtil.USER_AGENT_HEADER.getName())) {
            request.setHeader(CoreUtil.USER_AGENT_HEADER);
        }
        Authenticator auth = getAuthenticator();
        URI address = request.getURI();
        boolean challenged = false;
        boolean repeated = false;
        for (int attempt = 0; ; attempt++) {
            pause(adapter == null ? null : adapter.fixedDelay);
            if (auth.needsRefresh()) {
                auth.refresh(this);
            }
            request.setURI(address);
            auth.apply(request, this);

            CloseableHttpResponse response;
            byte[] body;
            try {
                response = client().execute(request);
                try {
                    HttpEntity entity = response.getEntity();
                    body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                trace(tag, request, -1, e);
                if (attempt < limits.getRetries() && !(e instanceof ClientProtocolException)) {
                    continue;
                }
                throw ErrorFactory.wrap(e);
            }
            int status = response.getStatusLine().getStatusCode();
            trace(tag, request, status, body.length);

            if (status == HttpStatus.SC_UNAUTHORIZED && !challenged && auth.challenge(response, this)) {
                challenged = true;
                continue;
            }
            if (status < 400) {
                return new ServiceResponse(status, new DataBuffer(body), formatOf(body, format), false);
            }
            ResponseRule rule = findRule(adapter, operation, status, response, body);
            ResponseAction action = rule == null ? null : rule.getAction();
            if (action == ResponseAction.EMPTY) {
                return new ServiceResponse(status, new DataBuffer(new byte[0]), format, true);
            }
            if (action == ResponseAction.IGNORE) {
                return new ServiceResponse(status, new DataBuffer(body), formatOf(body, format), false);
            }
            if (action == ResponseAction.RETRY && !repeated) {
                repeated = true;
                continue;
            }
            if (action == null && (status >= 500 || status == HttpStatus.SC_TOO_MANY_REQUESTS) && attempt < limits.getRetries()) {
                continue;
            }
            String message = rule != null && rule.getMessage() != null ? rule.getMessage()
                : response.getStatusLine().getReasonPhrase();
            throw ErrorFactory.create(ErrorCodes.ERROR_9950, status, message, address);
        }
    }

    /**
     * The first rule of the adapter for the operation and status that the response matches;
     * without an operation no rule applies.
     */
    private static ResponseRule findRule(BaseDriver adapter, OperationType operation, int status, HttpResponse response,
                                         byte[] body) {
        if (adapter == null || adapter.errorMappings == null || operation == null) {
            return null;
        }
        List<ResponseRule> rules = adapter.errorMappings.get(operation.ordinal() * 1000 + status);
        if (rules != null) {
            for (ResponseRule rule : rules) {
                if (rule.matches(response, body)) {
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * HTML when the body starts with a tag, else the format asked for.
     */
    private static ResponseFormat formatOf(byte[] body, ResponseFormat format) {
        for (byte b : body) {
            if (!Character.isWhitespace(b)) {
                return b == '<' ? ResponseFormat.HTML : format;
            }
        }
        return format;
    }

    private static void pause(Integer delay) {
        if (delay != null && delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void trace(String tag, HttpRequestBase request, int status, Object result) {
        if (loadLog.isEnabled()) {
            loadLog.clear();
            loadLog.put("method", request.getMethod());
            loadLog.put("uri", request.getURI());
            loadLog.put("status", status);
            loadLog.put(status < 0 ? "error" : "length", result);
            loadLog.log(Level.FINE, tag == null ? "execute" : tag);
        }
    }

    /**
     * The timeouts (0 for none) and the proxy the settings name.
     */
    private RequestConfig requestConfig(int timeoutSeconds) {
        RequestConfig.Builder config = RequestConfig.custom()
            .setConnectTimeout(timeoutSeconds * 1000)
            .setConnectionRequestTimeout(timeoutSeconds * 1000)
            .setSocketTimeout(timeoutSeconds * 1000);
        if (!settings.isMissing("proxyhost")) {
            config.setProxy(new HttpHost(settings.getString("proxyhost"), settings.getIntValue("proxyport")));
        }
        return config.build();
    }

    /**
     * The connection's HTTP client, with a pool of wspoolsize connections; it makes no retries of
     * its own.
     */
    private synchronized CloseableHttpClient client() {
        if (client == null) {
            int size = Math.max(1, settings.getIntValue("wspoolsize"));
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
            pool.setMaxTotal(size);
            pool.setDefaultMaxPerRoute(size);
            HttpClientBuilder builder = HttpClients.custom().setConnectionManager(pool).disableAutomaticRetries();
            if (settings.getBoolean("usesystemproxyoptions")) {
                builder.useSystemProperties();
            }
            if (!settings.isMissing("proxyhost") && !settings.isMissing("proxyuser")) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(settings.getString("proxyhost"), settings.getIntValue("proxyport")),
                    new UsernamePasswordCredentials(settings.getString("proxyuser"), settings.getString("proxypassword")));
                builder.setDefaultCredentialsProvider(credentials);
            }
            client = builder.build();
        }
        return client;
    }

    public RestRequest createRequest(HttpRequestBase request, OperationType operation, ZephyrAdapter adapter,
                                     RequestLimits limits, String payload) {
        return new RestRequest(request, operation, adapter, limits, payload);
    }

    /**
     * The connection's request handler, made on first use.
     */
    public RequestHandler getRequestHandler() {
        if (stateFactory == null) {
            stateFactory = descriptor.createStateFactory();
        }
        return stateFactory.getState(this);
    }

    /**
     * Releases the connection's request handler and HTTP client.
     */
    public void close() {
        if (stateFactory != null) {
            stateFactory.release(this);
            stateFactory = null;
        }
        if (client != null) {
            CoreUtil.closeQuietly(client);
            client = null;
        }
    }
}
