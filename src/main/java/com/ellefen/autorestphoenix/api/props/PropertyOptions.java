package com.ellefen.autorestphoenix.api.props;

/**
 * The allowed values of the managed properties that take one of a list.
 */
public final class PropertyOptions
{
    public static final String[] PREFIX_OPTION = { "Keep", "Strip" };
    public static final String[] SUFFIX_OPTION = { "Keep", "Strip" };
    public static final String[] DELETED_ROWS_OPTION = { "Exclude", "Include" };
    public static final String[] IDENTIFIER_CASE_OPTION = { "Lower", "Mixed", "Upper" };
    public static final String[] SPECIAL_CHAR_OPTION = { "Include", "Strip" };

    private PropertyOptions() {
    }
}
