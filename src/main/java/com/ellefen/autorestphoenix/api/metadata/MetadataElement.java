package com.ellefen.autorestphoenix.api.metadata;

/**
 * A member of a table: a column or a complex column.
 */
public abstract class MetadataElement extends MetadataNode
{
    protected boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public boolean isVisible() {
        return !isHidden();
    }
}
