package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;

import java.util.function.Predicate;

/**
 * Turns the names of schemas, tables and columns into the SQL names the engine shows: the
 * subclass's mapping of tables and columns, then, as the catalog's managed properties say,
 * characters other than letters, digits and '_' removed (specialcharbehavior Strip), upper case
 * (uppercaseidentifiers), and a reserved word of the engine followed by keywordconflictsuffix.
 */
public abstract class NameMapper
{
    protected final DriverDescriptor descriptor;

    /**
     * When true, a non-blank alias is mapped instead of the name.
     */
    protected boolean useAlias;

    protected MetadataBase parent;

    private boolean upperCase;
    private boolean strip;
    private String suffix;
    private Predicate<String> reserved = word -> false;

    protected NameMapper(DriverDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Binds the mapper to the catalog whose names it maps.
     */
    public NameMapper attach(MetadataBase parent) {
        this.parent = parent;
        PropertyInfo properties = ((BaseDriver) parent).getProperties();
        useAlias = properties.getBoolean("useintegrationnames");
        upperCase = properties.getBoolean("uppercaseidentifiers");
        strip = "Strip".equalsIgnoreCase(properties.getString("specialcharbehavior"));
        suffix = properties.getString("keywordconflictsuffix");
        return this;
    }

    /**
     * Sets the test of the engine's reserved words.
     */
    public NameMapper setReservedWords(Predicate<String> reserved) {
        this.reserved = reserved;
        return this;
    }

    protected abstract String mapTableName(TableMeta table);

    protected abstract String mapColumnName(ColumnMeta column);

    /**
     * The SQL name of the table.
     */
    public String getTableName(TableMeta table) {
        return toSql(mapTableName(table));
    }

    /**
     * The SQL name of the column.
     */
    public String getColumnName(ColumnMeta column) {
        return toSql(mapColumnName(column));
    }

    /**
     * The SQL name of the schema that shows the group of that name.
     */
    public String getSchemaName(String group) {
        return toSql(group);
    }

    private String toSql(String name) {
        String result = strip ? name.replaceAll("[^A-Za-z0-9_]", "") : name;
        result = upperCase ? result.toUpperCase() : result;
        return suffix != null && reserved.test(result) ? result + suffix : result;
    }
}
