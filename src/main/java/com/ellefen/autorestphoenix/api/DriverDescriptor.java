package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.TypeInfoMetaData;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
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

    @Override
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
}
