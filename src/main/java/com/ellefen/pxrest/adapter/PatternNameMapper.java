package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.api.metadata.ColumnMeta;
import com.ellefen.autorestphoenix.api.metadata.MetadataBase;
import com.ellefen.autorestphoenix.api.metadata.NameMapper;
import com.ellefen.autorestphoenix.api.metadata.TableMeta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps table and column names through the adapter's pattern. A full match replaces the name with
 * its trimmed capture groups, unless they hold no text; any other name is kept as is.
 */
public class PatternNameMapper extends NameMapper
{
    private Pattern pattern;

    public PatternNameMapper (DriverDescriptor descriptor)
    {
        super (descriptor);

        pattern = null;
    }

    @Override
    public NameMapper attach(MetadataBase parent)
    {
        super.attach (parent);

        // The pattern is copied at attach time, so a later setPattern has no effect until the
        // mapper is attached again. The parent must be a RestAdapter.
        pattern = ((RestAdapter) parent).getPattern ();

        return this;
    }

    @Override
    protected String mapTableName(TableMeta table)
    {
        return (applyPattern (table.getName (), table.getAlias ()));
    }

    @Override
    protected String mapColumnName(ColumnMeta column)
    {
        return (applyPattern (column.getName (), column.getAlias ()));
    }

    private final String applyPattern (String name, String alias)
    {
        // Determine what text will be used for mapping
        String input;

        if (useAlias) {
            // A blank alias falls back to the name.
            input = StringUtils.isBlank (alias) ? name : alias;
        }
        else {
            input = name;
        }

        if (pattern == null) {
            return (input);
        }

        final Matcher matcher = pattern.matcher (input);

        // Only a match of the whole input counts.
        if (!matcher.matches ()) {
            return (input);
        }

        // For a single group, use that group value, trimmed.
        if (matcher.groupCount () == 1) {
            return (matcher.group (1) == null ? input : matcher.group (1).trim ());
        }

        // For multiple groups, concatenate with underscore but omit blank groups.
        final StringBuilder result = new StringBuilder(input.length ());

        // Example: groups " Sales ", "" and "Order" give "Sales_Order"; blank groups add no
        // separator.
        for (int c = 1; c <= matcher.groupCount (); c++) {
            final String group = matcher.group (c) == null ? "" : matcher.group (c).trim ();

            if (!group.isEmpty ()) {
                if (result.length () > 0) {
                    result.append ('_');
                }

                result.append (group);
            }
        }

        return (result.length () > 0 ? result.toString () : input);
    }
}
