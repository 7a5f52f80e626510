package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.DriverDescriptor;

/**
 * Turns the names of tables and columns into the SQL names the engine shows.
 */
public abstract class NameMapper
{
    protected final DriverDescriptor descriptor;

    /**
     * When true, a non-blank alias is mapped instead of the name.
     */
    protected boolean useAlias;

    protected MetadataBase parent;

    protected NameMapper(DriverDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Binds the mapper to the catalog whose names it maps.
     */
    public NameMapper attach(MetadataBase parent) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    protected abstract String mapTableName(TableMeta table);

    protected abstract String mapColumnName(ColumnMeta column);

    /**
     * The SQL name of the table.
     */
    public String getTableName(TableMeta table) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * The SQL name of the column.
     */
    public String getColumnName(ColumnMeta column) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }
}
