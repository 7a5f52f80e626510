package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.metadata.NameMapper;
import com.ellefen.autorestphoenix.api.metadata.TypeInfoMetaData;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.QueryExpressionVisitor;
import com.ellefen.autorestphoenix.api.type.DataTypeList;
import com.ellefen.autorestphoenix.api.type.TypeRegistry;

/**
 * Describes one driver to the framework: its name, capabilities and types, and the factories of
 * its connections and catalog. One instance is registered with {@link DriverRegistry}.
 */
public abstract class DriverDescriptor implements DriverContext
{
    private final String title;

    protected DriverDescriptor(String title) {
        this.title = title;
    }

    /**
     * The name the driver is registered under, e.g. "AutoREST".
     */
    public String getTitle() {
        return title;
    }

    /**
     * True when the driver's tables are read as plain documents, e.g. JSON.
     */
    public abstract boolean isSimple();

    public abstract boolean supportsSchemas();

    public abstract String getVersion();

    public abstract TypeRegistry<?> getTypeRegistry();

    public DataTypeList getDataTypes() {
        return getTypeRegistry().getDataTypes();
    }

    /**
     * The type metadata rows, one per type of {@link #getDataTypes()} in the same order.
     */
    public TypeInfoMetaData createMetaData(DriverRegistry registry, PropertyInfo properties) {
        return new TypeInfoMetaData(getDataTypes());
    }

    /**
     * A new mapper of the catalog's names to SQL names.
     */
    public abstract NameMapper newNameMapper();

    /**
     * The factory of the connections' request handlers.
     */
    public abstract LightStateFactory createStateFactory();

    /**
     * A new connection with its connection properties and managed properties.
     */
    public abstract Connection2 createConnection(StreamSource source, PropertyInfo settings, PropertyInfo properties,
                                                 DriverRegistry registry);

    /**
     * A visitor writing queries in the service's own language.
     */
    public abstract QueryExpressionVisitor createQueryExpressionVisitorClass(Connection2 connection);

    /**
     * A new, empty catalog for a connection with these managed properties.
     */
    public abstract MetadataAdapter createMetadataAdapter(DriverRegistry registry, PropertyInfo properties);
}
