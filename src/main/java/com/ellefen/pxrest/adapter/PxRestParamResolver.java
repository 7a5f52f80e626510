/*
 * Picks which URI template of a table serves a query, and with which values. It first narrows the
 * query predicate to the terms that name a template parameter. Then, by the predicate's kind, it
 * turns equality, IN, OR and function filters on literal values into formatted strings keyed by
 * column, and copies the raw values of retained columns into the caller's map. Filters that supply
 * values are consumed. The candidates are then tried in order with those values; the first that
 * resolves wins, else the last candidate is used unless its path still holds a placeholder.
 */
package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.ColumnDefinition;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ParamResolver;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.Disjunction;
import com.ellefen.autorestphoenix.api.query.FunctionFilter;
import com.ellefen.autorestphoenix.api.query.InFilter;
import com.ellefen.autorestphoenix.api.query.Operand;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.query.QueryList;
import com.ellefen.autorestphoenix.api.query.RelationalFilter;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;
import com.ellefen.autorestphoenix.convert.ValueConverter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PxRestParamResolver extends ParamResolver {

    private final ValueConverter converter = ValueConverter.getInstance();

    @Override
    protected UriBuilder[] resolveCandidates(Connection2 connection, Query query,
            Map<Attribute, Object> paramMapOut,
            UriBuilder[] candidates, Map<String, String> schemaParams) {

        // Column to formatted values used to fill the templates; a column maps to several strings
        // only in the FUNCTION and IN cases.
        Map<Attribute, String[]> paramMap = new HashMap<Attribute, String[]>();

        // With no predicate the switch is skipped and the candidates are resolved with no values.
        Predicate predicate = pathTerm(query.getPredicate(), candidates);
        if (predicate != null) {
            // Only filters whose operand is of kind VALUE are mapped onto URI parameters
            switch (predicate.getTag()) {
            case Predicate.EQUAL:
            case Predicate.JOIN_EQUAL: {
                RelationalFilter tupleFilter = (RelationalFilter) predicate;
                // A filter whose operand is not of kind VALUE cannot supply a parameter value, so
                // resolution is skipped and only the last candidate is returned.
                if (tupleFilter.getOperand().getKind() != Operand.VALUE) {
                    return new UriBuilder[] {
                            candidates[candidates.length - 1]
                    };
                }
                ColumnDefinition cd = tupleFilter.getAttribute().getDefinition();

                // if a parameter value has not been specified
                Object objVal = tupleFilter.evaluate(connection, cd.getDataType());
                // A literal that evaluates to null supplies no value; the filter stays unconsumed
                // and resolution goes on without it.
                if (objVal == null)
                    break;

                String valStr = tupleFilter.getAttribute().format(connection, converter, objVal);
                // Only JOIN_EQUAL values are checked for repeats; a repeated one is skipped like a
                // null.
                if (predicate.getTag() == Predicate.JOIN_EQUAL && isDuplicate(valStr))
                    break; //skip if we've seen val before
                paramMap.put(tupleFilter.getAttribute(), new String[] { valStr });
                // Retained columns pass the raw evaluated value back to the caller, not the
                // formatted string.
                if (cd.isRetained())
                    paramMapOut.put(tupleFilter.getAttribute(), objVal);

                predicate.consume(this);
                break;
            }
            case Predicate.GREATER_EQUAL:
            case Predicate.LESS_EQUAL: {
                RelationalFilter tupleFilter = (RelationalFilter) predicate;
                // Unlike EQUAL and JOIN_EQUAL, an operand of another kind here leaves every
                // candidate in play.
                if (tupleFilter.getOperand().getKind() != Operand.VALUE)
                    break;
                ColumnDefinition cd = tupleFilter.getAttribute().getDefinition();

                Object objVal = tupleFilter.evaluate(connection, cd.getDataType());
                if (objVal == null)
                    break;

                // The value is formatted but not passed on as a URI parameter
                tupleFilter.getAttribute().format(connection, converter, objVal).toString();
                if (cd.isRetained())
                    paramMapOut.put(tupleFilter.getAttribute(), objVal);

                predicate.consume(this);
                break;
            }
            case Predicate.OR: {
                // Indexes of the terms that supplied a value, consumed after the disjunction
                // itself.
                List<Integer> expanded = new LinkedList<Integer>();
                final Disjunction disjunct = (Disjunction) predicate;
                for (int termIndex = 0; termIndex < disjunct.getTermCount(); termIndex++) {
                    Predicate term = disjunct.getTerm(termIndex);

                    //Allow both equal and not equal filters to match
                    if (term.getTag() == Predicate.EQUAL || term.getTag() == Predicate.JOIN_EQUAL) {
                        RelationalFilter nf = (RelationalFilter) term;
                        if (nf.getOperand().getKind() == Operand.VALUE) {
                            ColumnDefinition cd = nf.getAttribute().getDefinition();
                            Object objVal = nf.evaluate(connection, cd.getDataType());
                            if (objVal != null) {
                                String valStr = nf.getAttribute().format(connection, converter, objVal).toString();
                                if (term.getTag() != Predicate.JOIN_EQUAL || !isDuplicate(valStr)) {
                                    // A later term on an equal column key replaces the earlier
                                    // value, so only one value per column reaches the templates.
                                    paramMap.put(nf.getAttribute(), new String[] { valStr });
                                    if (cd.isRetained()) {
                                        paramMapOut.put(nf.getAttribute(), objVal);
                                    }
                                    expanded.add(Integer.valueOf(termIndex));
                                }
                            }
                        }
                    }
                }
                // The disjunction is consumed even when none of its terms supplied a value.
                disjunct.consume(this);
                // remove the expanded terms
                for (Integer termIndex : expanded) {
                    disjunct.getTerm(termIndex.intValue()).consume(this);
                }
                break;
            }
            case Predicate.FUNCTION: {
                FunctionFilter funcTerm = (FunctionFilter) predicate;
                int idx = 0;
                ColumnDefinition firstColumn = null;
                // Example: a function over a = 1 and a = 2 fills both slots, so idx reaches 2 and
                // the column is mapped to both formatted values.
                Object[] objVals = new Object[funcTerm.getArgumentCount()];
                // All arguments must be equality filters on the same column
                for (int i = 0; i < objVals.length; i++) {
                    Predicate relExpr = funcTerm.getArgument(i);
                    // An argument that is not an EQUAL filter on a literal is passed over without
                    // a break, but idx then falls short, so nothing is mapped.
                    if (relExpr.getTag() == Predicate.EQUAL) {
                        RelationalFilter rExpr = (RelationalFilter) relExpr;
                        if (rExpr.getOperand().getKind() == Operand.VALUE) {
                            ColumnDefinition meta = rExpr.getAttribute().getDefinition();
                            Object objVal = rExpr.evaluate(connection, meta.getDataType());
                            // A null value or a second column definition, compared by reference,
                            // ends the scan early and leaves idx short.
                            if (objVal == null || firstColumn != null && meta != firstColumn) {
                                break;
                            }
                            idx++;
                            objVals[i] = objVal;
                            if (firstColumn == null) {
                                firstColumn = meta;
                            }
                        }
                    }
                }
                // Every value is formatted with the first argument's attribute, since the checks
                // above put all arguments on one column definition.
                if (idx == objVals.length) {
                    String[] valStrs = new String[objVals.length];
                    RelationalFilter firstExpr = (RelationalFilter) funcTerm.getArgument(0);
                    for (int i = 0; i < objVals.length; i++) {
                        valStrs[i] = firstExpr.getAttribute().format(connection, converter, objVals[i]).toString();
                        funcTerm.getArgument(i).consume(this);
                    }
                    paramMap.put(firstExpr.getAttribute(), valStrs);
                    if (firstColumn.isRetained()) {
                        // Here the retained value is the whole array of raw values.
                        paramMapOut.put(firstExpr.getAttribute(), objVals);
                    }
                    funcTerm.consume(this);
                }
                break;
            }
            case Predicate.IN: {
                InFilter inFilter = (InFilter) predicate;
                if (inFilter.getOperand().getKind() != Operand.VALUE) {
                    return new UriBuilder[] {
                            candidates[candidates.length - 1]
                    };
                }
                ColumnDefinition cd = inFilter.getAttribute().getDefinition();

                // if a parameter value has not been specified
                Object[] objVals = inFilter.evaluateAll(connection, cd.getDataType());
                // An IN list that evaluates to null or to no values adds nothing and leaves the
                // filter unconsumed.
                if (objVals != null && objVals.length != 0) {
                    paramMap.put(inFilter.getAttribute(),
                            formatValues(connection, inFilter.getAttribute(), objVals, converter));
                    if (cd.isRetained())
                        paramMapOut.put(inFilter.getAttribute(), objVals);
                    predicate.consume(this);
                }
                break;
            }
            // Any other kind of predicate skips resolution and gets only the last candidate.
            default:
                return new UriBuilder[] {
                        candidates[candidates.length - 1]
                };
            }
        }

        // Now check other entry points
        for (UriBuilder entry : candidates) {
            // Candidates are tried in their given order and the first non-null resolution is
            // returned, so earlier templates take precedence.
            UriBuilder[] urib = entry.resolve(connection, query.getSource(), paramMap, schemaParams);
            if (urib != null)
                return urib;
        }

        // If last resort and has path params then skip
        if (candidates[candidates.length - 1].getPath().indexOf('{') > -1)
            return null;

        // A last candidate with no placeholder is returned unresolved.
        return new UriBuilder[] {
                candidates[candidates.length - 1]
        };
    }

    /**
     * Of an AND, the term on a column that fills a placeholder of an entry point, or, when several
     * terms do, those terms as one list for the OR case, which fills one placeholder per
     * column; any other predicate as it is. The other terms of the AND are left to the request's
     * expander.
     */
    private static Predicate pathTerm(Predicate predicate, UriBuilder[] candidates) {
        // Only a QueryList is narrowed; a term counts when it is a relational or IN filter whose
        // column name matches, ignoring case, a parameter name of any candidate.
        if (predicate instanceof QueryList) {
            QueryList terms = (QueryList) predicate;
            List<Predicate> found = new LinkedList<Predicate>();
            // The labelled continue adds each term at most once, even when several candidates name
            // its column.
            next: for (int i = 0; i < terms.size(); i++) {
                Predicate term = terms.get(i);
                Attribute column = term instanceof RelationalFilter ? ((RelationalFilter) term).getAttribute()
                        : term instanceof InFilter ? ((InFilter) term).getAttribute() : null;
                for (UriBuilder candidate : candidates) {
                    for (String name : candidate.getParameterNames()) {
                        if (column != null && name.equalsIgnoreCase(column.getName())) {
                            found.add(term);
                            continue next;
                        }
                    }
                }
            }
            // Several matches become one Disjunction for the OR branch, which maps only EQUAL and
            // JOIN_EQUAL terms; e.g. with templates naming id and status, AND(id = 7, status =
            // 'x', owner = 'y') yields OR(id = 7, status = 'x').
            if (found.size() > 1)
                return new Disjunction(found.toArray(new Predicate[0]));
            if (found.size() == 1)
                return found.get(0);
        }
        return predicate;
    }

    /**
     * Formats each value with the attribute, keeping count and order. A null array is rejected
     * with IllegalArgumentException; the IN branch only calls it with a non-empty array.
     */
    protected String[] formatValues(
            Connection2 connection, Attribute attribute,
            Object[] objVals, ValueConverter converter) {
        if (objVals != null) {
            String[] result = new String[objVals.length];
            for (int i = 0; i < objVals.length; i++) {
                result[i] = attribute.format(connection, converter,
                        objVals[i]);
            }
            return result;
        }
        throw new IllegalArgumentException("Input values list cannot be null");
    }
}
