package com.ellefen.autorestphoenix.api.query;

/**
 * The statement node of an insert; a request built for it carries no filter values.
 */
public class QueryInsert extends Predicate
{
    public QueryInsert() {
        super(0);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
