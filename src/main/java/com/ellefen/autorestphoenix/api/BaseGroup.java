package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.metadata.MetadataNode;

/**
 * A group of tables of the catalog; the engine shows it as a schema.
 */
public abstract class BaseGroup extends MetadataNode implements SchemaNode
{
    protected final BaseDriver catalog;

    private boolean primary;

    protected BaseGroup(BaseDriver catalog) {
        this.catalog = catalog;
    }

    /**
     * A new, empty table of this group.
     */
    public abstract TableNode createEntry();

    /**
     * Marks the group that holds the tables named without a group.
     */
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public DriverDescriptor getDriver() {
        return catalog.getDescriptor();
    }

    @Override
    public BaseDriver getAdapter() {
        return catalog;
    }

    @Override
    public String getSchemaName() {
        return getName();
    }
}
