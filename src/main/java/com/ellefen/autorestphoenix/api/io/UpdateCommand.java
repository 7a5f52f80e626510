/*
 * Pairs an operation type with the table it applies to; both are fixed at construction and cannot
 * change afterwards.
 */
package com.ellefen.autorestphoenix.api.io;

import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.core.OperationType;

/**
 * An INSERT, UPDATE or DELETE on a table.
 */
public class UpdateCommand
{
    private final OperationType operation;
    private final TableNode table;

    /**
     * Neither argument is checked, so a null is stored as given.
     */
    public UpdateCommand(OperationType operation, TableNode table) {
        this.operation = operation;
        this.table = table;
    }
}
