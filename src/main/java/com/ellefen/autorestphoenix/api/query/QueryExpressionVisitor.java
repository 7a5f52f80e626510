package com.ellefen.autorestphoenix.api.query;

/**
 * A visitor that writes a query in the service's own query language, for drivers that have one.
 */
public abstract class QueryExpressionVisitor extends QueryVisitor
{
}
