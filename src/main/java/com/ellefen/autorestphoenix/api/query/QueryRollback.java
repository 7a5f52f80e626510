package com.ellefen.autorestphoenix.api.query;

/**
 * The statement node of a rollback; a request built for it carries no filter values.
 */
public class QueryRollback extends Predicate
{
    public QueryRollback() {
        super(0);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
