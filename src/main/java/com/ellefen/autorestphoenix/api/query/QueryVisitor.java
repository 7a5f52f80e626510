package com.ellefen.autorestphoenix.api.query;

/**
 * Visits the nodes of a condition tree. Every visit does nothing, except that the nodes holding
 * other nodes (AND, OR, function) visit them in order.
 */
public abstract class QueryVisitor
{
    public void visit(QueryList node) {
        for (int i = 0; i < node.size(); i++) {
            node.get(i).accept(this);
        }
    }

    public void visit(Disjunction node) {
        for (int i = 0; i < node.getTermCount(); i++) {
            node.getTerm(i).accept(this);
        }
    }

    public void visit(FunctionFilter node) {
        for (int i = 0; i < node.getArgumentCount(); i++) {
            node.getArgument(i).accept(this);
        }
    }

    public void visit(FilterNode node) {
    }

    public void visit(SetNode node) {
    }

    public void visit(NullFlagNode node) {
    }

    public void visit(FieldRef node) {
    }

    public void visit(QueryBegin node) {
    }

    public void visit(QueryCommit node) {
    }

    public void visit(QueryRollback node) {
    }

    public void visit(QueryInsert node) {
    }

    public void visit(QueryUpdate node) {
    }

    public void visit(QueryDelete node) {
    }
}
