package com.ellefen.autorestphoenix.api.query;

/**
 * The statement node of an update; a request built for it carries no filter values.
 */
public class QueryUpdate extends Predicate
{
    public QueryUpdate() {
        super(0);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
