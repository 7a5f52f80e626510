/*
 * Parses nothing itself: of() takes a parsed statement and first records each table reference and
 * the SELECT whose FROM or joins name it, through a TablesNamesFinder subclass. A change whose
 * target the lookup finds ends the plan there. Otherwise every found table is grouped under its
 * root, and a root gets a predicate only when all its references pass the checks in of(). term(),
 * attribute() and value() turn single WHERE terms into query-model filters and return null or
 * NO_VALUE to refuse one. Bound parameter values are read from the map given to of(), so they must
 * be set before it is called.
 */
package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.InFilter;
import com.ellefen.autorestphoenix.api.query.Operand;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.QueryList;
import com.ellefen.autorestphoenix.api.query.RelationalFilter;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a statement needs from the service: the REST tables it names, each with the WHERE terms on
 * it as the query model's predicate, and the REST table it changes. Terms are pushed only where
 * that cannot change the result, since the engine applies the whole WHERE again: a table (with its
 * child tables) named once, in one SELECT, and only terms on its own columns that a NULL makes
 * false: comparisons and IN lists with literals or bound parameters, and an OR of equalities on
 * one column, which is sent as its IN list.
 */
class StatementPlan
{
    /**
     * Finds the engine table a table reference names, or null.
     */
    interface Lookup
    {
        /**
         * Called twice for each reference in of(): once to group references by root and once to
         * check each reference in its group.
         */
        EngineTable find(Table table);
    }

    /**
     * The tables to load (those of the catalog: child tables load with theirs), with the
     * predicate pushed to each (null for none).
     */
    final Map<EngineTable, Predicate> loads = new LinkedHashMap<EngineTable, Predicate>();
    /**
     * The table the statement changes, or null, and how.
     */
    EngineTable changed;
    /**
     * Set for any INSERT, UPDATE or DELETE before the lookup runs, so it can be non-null while
     * changed stays null.
     */
    OperationType operation;

    /**
     * Marker compared by identity for an operand that cannot be sent, so that no literal or bound
     * value can be mistaken for a refusal.
     */
    private static final Object NO_VALUE = new Object();

    /**
     * Bound values by parameter index, held as given; null when built by references(), which never
     * reads it.
     */
    private final Map<Integer, Object> parameters;
    /**
     * In visit order, with one entry for each occurrence, so a table named twice appears twice.
     */
    private final List<Table> references = new ArrayList<Table>();
    /**
     * Keyed by the reference object, so each occurrence of one table maps to its own SELECT; a
     * reference outside any FROM or join has no entry.
     */
    private final Map<Table, PlainSelect> selectOf = new IdentityHashMap<Table, PlainSelect>();

    private StatementPlan(Map<Integer, Object> parameters) {
        this.parameters = parameters;
    }

    static StatementPlan of(Statement statement, Lookup lookup, Map<Integer, Object> parameters) {
        StatementPlan plan = new StatementPlan(parameters);
        plan.collect(statement);
        Table target = null;
        if (statement instanceof Insert) {
            target = ((Insert) statement).getTable();
            plan.operation = OperationType.INSERT;
        } else if (statement instanceof Update) {
            target = ((Update) statement).getTable();
            plan.operation = OperationType.UPDATE;
        } else if (statement instanceof Delete) {
            target = ((Delete) statement).getTable();
            plan.operation = OperationType.DELETE;
        }
        // A change to a child table counts as a change to its root, and such a plan returns with
        // loads empty.
        EngineTable changed = target == null ? null : lookup.find(target);
        if (changed != null) {
            plan.changed = root(changed);
            return plan;
        }

        // named groups references under their root in first-seen order; once is keyed by the
        // engine table itself and turns FALSE on its second reference, so "FROM A JOIN A B" marks
        // A as not named once.
        Map<EngineTable, List<Table>> named = new LinkedHashMap<EngineTable, List<Table>>();
        Map<EngineTable, Boolean> once = new LinkedHashMap<EngineTable, Boolean>();
        for (Table table : plan.references) {
            EngineTable engineTable = lookup.find(table);
            if (engineTable != null) {
                named.computeIfAbsent(root(engineTable), k -> new ArrayList<Table>()).add(table);
                once.merge(engineTable, Boolean.TRUE, (a, b) -> Boolean.FALSE);
            }
        }
        for (Map.Entry<EngineTable, List<Table>> entry : named.entrySet()) {
            EngineTable root = entry.getKey();
            Table reference = null;
            boolean pushable = true;
            PlainSelect select = null;
            for (Table table : entry.getValue()) {
                EngineTable engineTable = lookup.find(table);
                PlainSelect where = plan.selectOf.get(table);
                // Every reference in the group must be named once, sit directly in a FROM, and
                // share one SELECT; for example, a root read in the outer SELECT and its child in
                // a subquery gives two SELECTs, so nothing is pushed.
                pushable &= once.get(engineTable) && where != null && (select == null || select == where);
                select = where;
                // Only a reference to the root itself can carry the predicate; a group of
                // child-table references leaves it null.
                if (engineTable == root) {
                    reference = table;
                }
            }
            // Each root gets an entry even when nothing is pushed; a null predicate loads the
            // table without a filter.
            plan.loads.put(root, pushable && reference != null ? plan.predicate(root, reference, select) : null);
        }
        return plan;
    }

    /**
     * Every table reference of the statement.
     */
    static List<Table> references(Statement statement) {
        StatementPlan plan = new StatementPlan(null);
        plan.collect(statement);
        return plan.references;
    }

    private static EngineTable root(EngineTable table) {
        // Follows parent links up to the table that has none.
        return table.parent == null ? table : root(table.parent);
    }

    /**
     * Records every table reference and the SELECT whose FROM names it directly.
     */
    private void collect(Statement statement) {
        // Each override records what it needs and then calls super, so the finder still walks the
        // rest of the statement.
        TablesNamesFinder<Void> finder = new TablesNamesFinder<Void>() {
            @Override
            public <S> Void visit(Table table, S context) {
                references.add(table);
                return super.visit(table, context);
            }

            @Override
            public <S> Void visit(PlainSelect select, S context) {
                List<FromItem> items = new ArrayList<FromItem>();
                // A SELECT without FROM adds a null item, which the instanceof check below skips;
                // subqueries in FROM are not tables and get recorded when their own SELECT is
                // visited.
                items.add(select.getFromItem());
                if (select.getJoins() != null) {
                    for (Join join : select.getJoins()) {
                        items.add(join.getFromItem());
                    }
                }
                for (FromItem item : items) {
                    if (item instanceof Table) {
                        selectOf.put((Table) item, select);
                    }
                }
                return super.visit(select, context);
            }
        };
        // References found before the finder throws stay in the list.
        try {
            finder.getTables(statement);
        } catch (UnsupportedOperationException ex) {
            // A statement the finder does not read names no table to load.
        }
    }

    /**
     * The WHERE terms of the SELECT on the table's own columns, all of them together.
     */
    private Predicate predicate(EngineTable table, Table reference, PlainSelect select) {
        // No WHERE means no terms, so the table loads whole.
        if (select.getWhere() == null) {
            return null;
        }
        // With an alias, only columns qualified by the alias match: in "FROM T X WHERE T.A = 1"
        // the qualifier is X and the term is not pushed.
        String qualifier = reference.getAlias() != null ? name(reference.getAlias().getName()) : name(reference.getName());
        // Unqualified columns are taken as this table's only when the SELECT has no joins.
        boolean single = select.getJoins() == null || select.getJoins().isEmpty();
        List<Predicate> terms = new ArrayList<Predicate>();
        // Only the top-level AND chain is split; a term that cannot be pushed is left out, which
        // loads more rows, never fewer.
        for (Expression term : operands(select.getWhere(), AndExpression.class, new ArrayList<Expression>())) {
            Predicate predicate = term(term, table, qualifier, single);
            if (predicate != null) {
                terms.add(predicate);
            }
        }
        if (terms.isEmpty()) {
            return null;
        }
        // Two or more kept terms go together in one QueryList.
        return terms.size() == 1 ? terms.get(0) : new QueryList(terms.toArray(new Predicate[0]));
    }

    /**
     * The operands of a chain of one operator (AND or OR), parentheses dropped.
     */
    private static List<Expression> operands(Expression expression, Class<? extends BinaryExpression> operator,
                                             List<Expression> out) {
        // Recurses on both sides, so "(a AND b) AND c" gives [a, b, c] and any other operator ends
        // the descent.
        Expression e = unwrap(expression);
        if (operator.isInstance(e)) {
            operands(((BinaryExpression) e).getLeftExpression(), operator, out);
            operands(((BinaryExpression) e).getRightExpression(), operator, out);
        } else {
            out.add(e);
        }
        return out;
    }

    private static Expression unwrap(Expression expression) {
        Expression e = expression;
        while (true) {
            // Single-element expression lists are peeled, repeatedly when nested.
            if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
                e = ((ExpressionList<?>) e).get(0);
            } else {
                return e;
            }
        }
    }

    /**
     * The term as a predicate on the table, or null when it cannot be pushed.
     */
    private Predicate term(Expression expression, EngineTable table, String qualifier, boolean single) {
        // Each disjunct must be an equality that becomes a filter on one attribute: "A = 1 OR A =
        // 2" becomes A IN (1, 2), while "A = 1 OR B = 2" or any non-equality refuses the whole OR.
        if (expression instanceof OrExpression) {
            Attribute attribute = null;
            List<Operand> operands = new ArrayList<Operand>();
            for (Expression disjunct : operands(expression, OrExpression.class, new ArrayList<Expression>())) {
                // The cast holds because term() on an EqualsTo returns a RelationalFilter or null.
                RelationalFilter filter = disjunct instanceof EqualsTo ? (RelationalFilter) term(disjunct, table, qualifier, single) : null;
                if (filter == null || (attribute != null && filter.getAttribute() != attribute)) {
                    return null;
                }
                attribute = filter.getAttribute();
                operands.add(filter.getOperand());
            }
            return new InFilter(attribute, operands.toArray(new Operand[0]));
        }
        if (expression instanceof InExpression) {
            InExpression in = (InExpression) expression;
            Attribute attribute = attribute(in.getLeftExpression(), table, qualifier, single);
            // NOT IN, a column of another table, and a right side that is not a literal list, such
            // as a subquery, are refused.
            if (in.isNot() || attribute == null || !(in.getRightExpression() instanceof ExpressionList)) {
                return null;
            }
            List<Operand> operands = new ArrayList<Operand>();
            for (Object item : (ExpressionList<?>) in.getRightExpression()) {
                Object value = value((Expression) item);
                // One item without a value refuses the whole IN list.
                if (value == NO_VALUE) {
                    return null;
                }
                operands.add(new Operand(Operand.VALUE, value));
            }
            return new InFilter(attribute, operands.toArray(new Operand[0]));
        }
        // Tag 0 marks anything but the six comparisons, which leaves only ComparisonOperator
        // instances for the cast below.
        int tag = tag(expression);
        if (tag == 0) {
            return null;
        }
        ComparisonOperator comparison = (ComparisonOperator) expression;
        Attribute attribute = attribute(comparison.getLeftExpression(), table, qualifier, single);
        Object value = value(comparison.getRightExpression());
        // When the left side is not this table's column, the sides swap and the operator flips: "5
        // < A" becomes A > 5. A column on both sides leaves NO_VALUE and is refused.
        if (attribute == null) {
            attribute = attribute(comparison.getRightExpression(), table, qualifier, single);
            value = value(comparison.getLeftExpression());
            tag = flip(tag);
        }
        return attribute == null || value == NO_VALUE ? null : new RelationalFilter(tag, attribute, new Operand(Operand.VALUE, value));
    }

    private static int tag(Expression expression) {
        if (expression instanceof EqualsTo) {
            return Predicate.EQUAL;
        } else if (expression instanceof NotEqualsTo) {
            return Predicate.NOT_EQUAL;
        } else if (expression instanceof GreaterThan) {
            return Predicate.GREATER;
        } else if (expression instanceof GreaterThanEquals) {
            return Predicate.GREATER_EQUAL;
        } else if (expression instanceof MinorThan) {
            return Predicate.LESS;
        } else if (expression instanceof MinorThanEquals) {
            return Predicate.LESS_EQUAL;
        }
        return 0;
    }

    /**
     * The tag with its operands swapped: "5 &lt; a" is "a &gt; 5".
     */
    private static int flip(int tag) {
        // EQUAL and NOT_EQUAL read the same either way round, so the default returns them
        // unchanged.
        switch (tag) {
        case Predicate.GREATER:
            return Predicate.LESS;
        case Predicate.GREATER_EQUAL:
            return Predicate.LESS_EQUAL;
        case Predicate.LESS:
            return Predicate.GREATER;
        case Predicate.LESS_EQUAL:
            return Predicate.GREATER_EQUAL;
        default:
            return tag;
        }
    }

    /**
     * The query column of the table a column reference names: qualified by the table's name or
     * alias, or unqualified when the SELECT reads only that table.
     */
    private static Attribute attribute(Expression expression, EngineTable table, String qualifier, boolean single) {
        Expression e = unwrap(expression);
        if (!(e instanceof Column)) {
            return null;
        }
        Column column = (Column) e;
        Table owner = column.getTable();
        // A column whose table part has no name counts as unqualified.
        boolean qualified = owner != null && owner.getName() != null;
        if (qualified ? !name(owner.getName()).equals(qualifier) : !single) {
            return null;
        }
        // The normalized name indexes into attributes; an unknown column gives null and the term
        // is not pushed.
        Integer index = table.attributeByName.get(name(column.getColumnName()));
        return index == null ? null : table.attributes.get(index);
    }

    /**
     * An identifier as the engine stores it: a quoted one as written, any other in upper case.
     */
    static String name(String identifier) {
        // A quoted name loses its outer quotes and has doubled quotes collapsed, so "a""b" gives
        // a"b; an unquoted abc gives ABC, and Locale.ROOT keeps the case mapping independent of
        // the default locale.
        if (identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"")) {
            return identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"");
        }
        return identifier.toUpperCase(Locale.ROOT);
    }

    /**
     * The value of a literal or of a bound parameter, or NO_VALUE.
     */
    private Object value(Expression expression) {
        Expression e = unwrap(expression);
        if (e instanceof StringValue) {
            return ((StringValue) e).getNotExcapedValue();
        } else if (e instanceof LongValue) {
            // Digits beyond the long range, such as 9223372036854775808, fall back to BigDecimal.
            String digits = ((LongValue) e).getStringValue();
            try {
                return Long.valueOf(digits);
            } catch (NumberFormatException ex) {
                return new BigDecimal(digits);
            }
        } else if (e instanceof DoubleValue) {
            // Built from the literal's text rather than from a double.
            return new BigDecimal(e.toString());
        } else if (e instanceof BooleanValue) {
            return ((BooleanValue) e).getValue();
        } else if (e instanceof DateValue) {
            return ((DateValue) e).getValue();
        } else if (e instanceof TimeValue) {
            return ((TimeValue) e).getValue();
        } else if (e instanceof TimestampValue) {
            return ((TimestampValue) e).getValue();
        } else if (e instanceof DateTimeLiteralExpression) {
            return literal((DateTimeLiteralExpression) e);
        } else if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
            Object value = value(((SignedExpression) e).getExpression());
            return value instanceof Long ? -(Long) value : value instanceof BigDecimal ? ((BigDecimal) value).negate() : NO_VALUE;
        } else if (e instanceof JdbcParameter) {
            Integer index = ((JdbcParameter) e).getIndex();
            // An index the map lacks, or one bound through setNull and so stored as null, gives
            // NO_VALUE, so the term stays with the engine.
            Object value = index == null ? null : parameters.get(index);
            return value == null ? NO_VALUE : value;
        }
        return NO_VALUE;
    }

    private static Object literal(DateTimeLiteralExpression e) {
        String text = e.getValue();
        // Drops surrounding single quotes, then trims, before the JDBC valueOf parsers read the
        // text.
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1);
        }
        try {
            switch (e.getType()) {
            case DATE:
                return Date.valueOf(text.trim());
            case TIME:
                return Time.valueOf(text.trim());
            case TIMESTAMP:
                return Timestamp.valueOf(text.trim());
            default:
                return NO_VALUE;
            }
        } catch (IllegalArgumentException ex) {
            return NO_VALUE;
        }
    }
}
