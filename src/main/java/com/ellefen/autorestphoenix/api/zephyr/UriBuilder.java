package com.ellefen.autorestphoenix.api.zephyr;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.core.HttpMethod;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.QuerySource;

import java.util.Map;

/**
 * A parsed entry point of a table, whose {name} placeholders are filled from a query.
 */
public class UriBuilder
{
    private final UriSpec spec;

    /**
     * @param base the address relative paths resolve against, or null
     * @param params true when {name} in the path is a placeholder
     */
    public UriBuilder(String base, String spec, boolean params) {
        this(create(base, spec, params));
    }

    public UriBuilder(UriSpec spec) {
        this.spec = spec;
    }

    /**
     * Parses "METHOD path [dataPath]" (the method defaults to GET; a body may follow after a
     * line break).
     *
     * @param descriptor the driver, or null
     */
    public static UriSpec parse(DriverDescriptor descriptor, String spec, boolean params) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Parses the spec and resolves its path against the base into {@link UriSpec#uri}.
     */
    public static UriSpec create(String base, String spec, boolean params) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    public String getPath() {
        return spec.path;
    }

    public HttpMethod getMethod() {
        return spec.method;
    }

    public String getDataPath() {
        return spec.dataPath;
    }

    public String getPayload() {
        return spec.payload;
    }

    public boolean hasBody() {
        return spec.payload != null;
    }

    public boolean isIdentityPath() {
        return spec.identityPath;
    }

    /**
     * The entry point with every placeholder filled, one per combination of the values given for
     * the columns (or the schema's values by name); null when a placeholder has no value.
     */
    public UriBuilder[] resolve(Connection2 connection, QuerySource source, Map<Attribute, String[]> values,
                                Map<String, String> schemaParams) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    @Override
    public String toString() {
        return spec.toString();
    }
}
