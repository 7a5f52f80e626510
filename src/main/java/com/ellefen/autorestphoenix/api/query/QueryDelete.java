package com.ellefen.autorestphoenix.api.query;

/**
 * The statement node of a delete; a request built for it carries no filter values.
 */
public class QueryDelete extends Predicate
{
    public QueryDelete() {
        super(0);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
