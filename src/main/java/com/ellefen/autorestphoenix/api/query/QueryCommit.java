package com.ellefen.autorestphoenix.api.query;

/**
 * The statement node of a commit; a request built for it carries no filter values.
 */
public class QueryCommit extends Predicate
{
    public QueryCommit() {
        super(0);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
