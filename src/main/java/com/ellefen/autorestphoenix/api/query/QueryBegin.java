package com.ellefen.autorestphoenix.api.query;

/**
 * The statement node of a begin; a request built for it carries no filter values.
 */
public class QueryBegin extends Predicate
{
    public QueryBegin() {
        super(0);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
