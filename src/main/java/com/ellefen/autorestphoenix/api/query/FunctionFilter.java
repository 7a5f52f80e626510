package com.ellefen.autorestphoenix.api.query;

/**
 * Equalities on one column that give one parameter several values (tag 29).
 */
public class FunctionFilter extends Predicate
{
    private final Predicate[] arguments;

    public FunctionFilter(Predicate... arguments) {
        super(FUNCTION);
        this.arguments = arguments;
    }

    public int getArgumentCount() {
        return arguments.length;
    }

    public Predicate getArgument(int index) {
        return arguments[index];
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
