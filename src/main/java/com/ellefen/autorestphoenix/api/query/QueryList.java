/*
 * An AND node that keeps its terms in the order given; QueryVisitor.visit(QueryList) walks them
 * through size and get.
 */
package com.ellefen.autorestphoenix.api.query;

/**
 * Terms that must all hold (tag 31).
 */
public class QueryList extends Predicate
{
    private final Predicate[] terms;

    public QueryList(Predicate... terms) {
        super(AND);
        this.terms = terms;
    }

    public int size() {
        return terms.length;
    }

    public Predicate get(int index) {
        return terms[index];
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
