package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.PhoenixErrors;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.LoadLog;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.metadata.CollectionMode;
import com.ellefen.autorestphoenix.api.metadata.ComplexColumn;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;
import com.ellefen.autorestphoenix.api.metadata.NameMapper;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.Query;
import com.fasterxml.jackson.databind.JsonNode;

import org.hsqldb.types.Type;
import org.hsqldb.types.Types;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine table of a table of the catalog, or of a normalized collection of one (a child
 * table, whose first columns hold the key of the parent row). It is made once, when the connection
 * opens, and filled from a cursor before each statement that names it.
 */
class EngineTable
{
    /**
     * One engine column: the query column it is read from, for a flattened array the element it
     * takes (from 0), -1 otherwise, and the size its values are cut to, 0 for none.
     */
    private static final class Column
    {
        final String name;
        final int query;
        final int element;
        long limit;

        Column(String name, int query, int element) {
            this.name = name;
            this.query = query;
            this.element = element;
        }
    }

    private static final Pattern SIZED = Pattern.compile("(CHARACTER|VARCHAR|BINARY|VARBINARY)\\((\\d+)\\)");

    final MetadataTable node;
    final String schema;
    final String name;
    final EngineTable parent;
    final List<EngineTable> children = new ArrayList<EngineTable>();
    /**
     * The query columns, and the query column of each engine column name.
     */
    final List<Attribute> attributes = new ArrayList<Attribute>();
    final Map<String, Integer> attributeByName = new TreeMap<String, Integer>();
    private final List<Column> columns = new ArrayList<Column>();
    private final List<String> types = new ArrayList<String>();
    /**
     * The query columns of the key, in key order; the first columns of each child table.
     */
    private final List<Integer> key = new ArrayList<Integer>();
    /**
     * True when the key is one the adapter took (the table declares none): it links child rows but
     * is no primary key, so rows repeating its value are kept.
     */
    private final boolean assignedKey;
    private final int linkCount;
    private final String normalization;
    /**
     * Whether character and binary values longer than their column are cut to its size
     * (stringtruncationmethod, binarytruncationmethod Truncate); else the column takes any length.
     */
    private final boolean truncateStrings;
    private final boolean truncateBinary;

    /**
     * @param normalization what the SYSTEM_TABLES view reports for the table: null for a table
     *                      of the catalog, the collection kind for a child table
     */
    EngineTable(MetadataTable node, String schema, String name, EngineTable parent, NameMapper names, PropertyInfo settings, String normalization) {
        this.node = node;
        this.schema = schema;
        this.name = name;
        this.parent = parent;
        this.normalization = normalization;
        truncateStrings = "Truncate".equalsIgnoreCase(settings.getString("stringtruncationmethod"));
        truncateBinary = "Truncate".equalsIgnoreCase(settings.getString("binarytruncationmethod"));
        if (parent != null) {
            for (int position : parent.key) {
                Column link = parent.columns.get(parent.columnOf(position));
                Column column = new Column(link.name, -1, -1);
                column.limit = link.limit;
                columns.add(column);
                types.add(parent.types.get(parent.columnOf(position)).replace(" NOT NULL", ""));
            }
        }
        linkCount = columns.size();
        List<ComplexColumn> normalized = new ArrayList<ComplexColumn>();
        addColumns(node, names, null, normalized);
        List<MetadataColumn> keyColumns = new ArrayList<MetadataColumn>();
        for (Attribute attribute : attributes) {
            MetadataColumn column = (MetadataColumn) attribute.getExtension();
            if (column.isColumn() && column.getIndex() >= 0) {
                keyColumns.add(column);
            }
        }
        Collections.sort(keyColumns, (a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
        assignedKey = !keyColumns.isEmpty() && keyColumns.get(0).isIdAssigned();
        for (MetadataColumn column : keyColumns) {
            key.add(attributes.indexOf(column.getParameter()));
        }
        for (ComplexColumn collection : normalized) {
            children.add(new EngineTable(collection, schema, name + '_' + names.getColumnName(collection), this, names, settings, collection.getKind().name()));
        }
    }

    /**
     * Adds the columns of the table or of a nested object. A column without a name of its own takes
     * the name of its array or map, the key of a map its key field name or that name with "_KEY";
     * a field of a nested object whose name the table already has takes the object's name in front.
     */
    private void addColumns(MetadataTable table, NameMapper names, String outerName, List<ComplexColumn> normalized) {
        for (MetadataColumn column : table.getColumns()) {
            if (column.isHidden()) {
                continue;
            }
            String columnName = names.getColumnName(column);
            if (columnName.isEmpty()) {
                columnName = outerName != null ? outerName : node instanceof ComplexColumn ? names.getColumnName((ComplexColumn) node) : columnName;
                if (table.getRoot() != table && ((ComplexColumn) table).getKind() == MetadataKind.MAP && table.getColumn(0) == column) {
                    columnName = column.getFormat() != null ? column.getFormat() : columnName + "_KEY";
                }
            } else if (table != node && isTaken(columnName, names)) {
                columnName = outerName + '_' + columnName;
            }
            if (column.isContainer()) {
                ComplexColumn collection = (ComplexColumn) column;
                if (collection.getKind() == MetadataKind.UDT) {
                    addColumns(collection, names, columnName, normalized);
                    continue;
                }
                CollectionMode mode = collection.getRenderMode(true);
                if (mode == CollectionMode.NORMALIZE) {
                    normalized.add(collection);
                } else if (mode == CollectionMode.FLATTEN && collection.getElement() != null) {
                    int query = addAttribute(columnName, collection);
                    MetadataColumn element = collection.getElement();
                    for (int i = 0; i < collection.getLength(); i++) {
                        add(new Column(columnName + '_' + (i + 1), query, i), element);
                    }
                } else {
                    add(new Column(columnName, addAttribute(columnName, collection), -1), "LONGVARCHAR");
                }
            } else if (column.isColumn()) {
                add(new Column(columnName, addAttribute(columnName, column), -1), column);
            }
        }
    }

    /**
     * True when an engine column or a column of the table itself has the name.
     */
    private boolean isTaken(String columnName, NameMapper names) {
        for (Column column : columns) {
            if (column.name.equals(columnName)) {
                return true;
            }
        }
        for (MetadataColumn column : node.getColumns()) {
            if (!column.isHidden() && columnName.equals(names.getColumnName(column))) {
                return true;
            }
        }
        return false;
    }

    private int addAttribute(String columnName, MetadataColumn column) {
        attributes.add(column.getParameter());
        attributeByName.put(columnName, attributes.size() - 1);
        return attributes.size() - 1;
    }

    /**
     * Adds the column with the engine type of the source; a character or binary type with a size
     * cuts its values to that size, or takes any length, as the truncation method says.
     */
    private void add(Column column, MetadataColumn source) {
        String type = source.isJson() ? "LONGVARCHAR" : typeText(source.getTypeInfo().getSqlType(), source.getMaxLength(), source.getNumericPrecision(), source.getScaleValue());
        Matcher sized = SIZED.matcher(type);
        if (sized.matches()) {
            boolean binary = sized.group(1).endsWith("BINARY");
            if (binary ? truncateBinary : truncateStrings) {
                column.limit = Long.parseLong(sized.group(2));
            } else {
                type = binary ? "LONGVARBINARY" : "LONGVARCHAR";
            }
        }
        add(column, source.isNullable() ? type : type + " NOT NULL");
    }

    private void add(Column column, String type) {
        columns.add(column);
        types.add(type);
    }

    /**
     * The engine type of a SQL type code; the codes the engine has no type for are mapped to their
     * nearest one (the wide character types to the plain ones, GUID to UUID).
     */
    static String typeText(int sqlType, long length, int precision, int scale) {
        int code;
        switch (sqlType) {
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
            return "LONGVARCHAR";
        case Types.LONGVARBINARY:
            return "LONGVARBINARY";
        case Types.NCHAR:
            code = Types.CHAR;
            break;
        case Types.NVARCHAR:
        case Types.VARCHAR_IGNORECASE:
            code = Types.VARCHAR;
            break;
        default:
            code = sqlType;
        }
        long size = length > 0 ? length : precision;
        try {
            return Type.getType(code, null, null, size, scale).getTypeDefinition();
        } catch (RuntimeException ex) {
            Type type = Type.getDefaultTypeWithSize(code);
            return type == null ? "LONGVARCHAR" : type.getTypeDefinition();
        }
    }

    private int columnOf(int query) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).query == query && columns.get(i).element < 0) {
                return i;
            }
        }
        throw new IllegalStateException(name);
    }

    String qualifiedName() {
        return DriverRegistry.quoteName(schema) + '.' + DriverRegistry.quoteName(name);
    }

    /**
     * Creates the table and those of its children, and records what SYSTEM_TABLES shows of them.
     */
    void create(Connection database, PreparedStatement normalizationRow) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(qualifiedName()).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(DriverRegistry.quoteName(columns.get(i).name)).append(' ').append(types.get(i));
        }
        if (parent == null && !key.isEmpty() && !assignedKey) {
            List<String> keyNames = new ArrayList<String>();
            for (int position : key) {
                keyNames.add(DriverRegistry.quoteName(columns.get(columnOf(position)).name));
            }
            sql.append(", PRIMARY KEY (").append(String.join(", ", keyNames)).append(')');
        }
        try (Statement statement = database.createStatement()) {
            statement.execute(sql.append(')').toString());
        }
        normalizationRow.setString(1, schema);
        normalizationRow.setString(2, name);
        normalizationRow.setString(3, normalization);
        normalizationRow.executeUpdate();
        for (EngineTable child : children) {
            child.create(database, normalizationRow);
        }
    }

    /**
     * The query of the table's rows with those of its child tables.
     */
    Query query(Predicate predicate) {
        Query query = new Query(node, attributes, predicate);
        for (EngineTable child : children) {
            query.addChild(child.query(null));
        }
        return query;
    }

    /**
     * Replaces the rows of the table and of its child tables with those of the service. A row the
     * table's key or nullability refuses (a repeated key, a missing value) is left out.
     */
    void load(Connection2 adapter, Connection database, Predicate predicate) throws SQLException {
        clear(database);
        ResultCursor cursor = adapter.openCursor(query(predicate), 0, true);
        try {
            insert(database, cursor, new Object[0]);
        } finally {
            cursor.close();
        }
    }

    private void clear(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            statement.executeUpdate("DELETE FROM " + qualifiedName());
        }
        for (EngineTable child : children) {
            child.clear(database);
        }
    }

    private void insert(Connection database, ResultCursor cursor, Object[] link) throws SQLException {
        List<String> names = new ArrayList<String>();
        List<String> markers = new ArrayList<String>();
        for (Column column : columns) {
            names.add(DriverRegistry.quoteName(column.name));
            markers.add("?");
        }
        String sql = "INSERT INTO " + qualifiedName() + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", markers) + ')';
        try (PreparedStatement statement = database.prepareStatement(sql)) {
            while (cursor.next()) {
                Object[] values = new Object[attributes.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = cursor.getValue(i);
                }
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    statement.setObject(i + 1, cut(i < linkCount ? link[i] : element(values[column.query], column.element), column.limit));
                }
                try {
                    statement.executeUpdate();
                } catch (SQLIntegrityConstraintViolationException ex) {
                    log(ex);
                    continue;
                }
                if (!children.isEmpty()) {
                    Object[] keyValues = new Object[key.size()];
                    for (int i = 0; i < keyValues.length; i++) {
                        keyValues[i] = values[key.get(i)];
                    }
                    for (int k = 0; k < children.size(); k++) {
                        children.get(k).insert(database, cursor.getChild(k), keyValues);
                    }
                }
            }
        }
    }

    /**
     * The value, or for a flattened array its element (a JSON array given as text or as a list);
     * an element the array does not have is null.
     */
    private static Object element(Object value, int index) {
        if (index < 0 || value == null) {
            return value;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return index < list.size() ? list.get(index) : null;
        }
        try {
            JsonNode node = CoreUtil.MAPPER.readTree(value.toString()).get(index);
            return node == null || node.isNull() ? null : node.isValueNode() ? node.asText() : node.toString();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The value cut to the limit: a byte array to as many bytes, any other value to as many
     * characters of its text.
     */
    private static Object cut(Object value, long limit) {
        if (limit <= 0 || value == null) {
            return value;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length > limit ? Arrays.copyOf((byte[]) value, (int) limit) : value;
        }
        return value.toString().length() > limit ? value.toString().substring(0, (int) limit) : value;
    }

    private void log(SQLException ex) {
        LoadLog log = PhoenixErrors.getLogger();
        if (log != null && log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "row left out of " + name, ex);
        }
    }
}
