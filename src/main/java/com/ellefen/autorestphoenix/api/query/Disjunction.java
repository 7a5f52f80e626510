/*
 * An OR node that keeps its terms in the order given; QueryVisitor.visit(Disjunction) walks them
 * by count and index.
 */
package com.ellefen.autorestphoenix.api.query;

/**
 * Terms of which one must hold (tag 28).
 */
public class Disjunction extends Predicate
{
    private final Predicate[] terms;

    public Disjunction(Predicate... terms) {
        super(OR);
        // The array is stored as passed, not copied.
        this.terms = terms;
    }

    public int getTermCount() {
        return terms.length;
    }

    public Predicate getTerm(int index) {
        return terms[index];
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
