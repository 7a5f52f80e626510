/*
 * Normalizes the two size properties defaultbinarysize and defaultvarcharsize when the handler is
 * applied. Each value must read as a positive number no greater than 100, optionally followed by
 * an x, X or × mark; otherwise the property's declared default is used instead. The result is
 * written back in the form "<number>x", and reset leaves the values as apply left them.
 */
package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.props.PropertyHandler;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.props.PropertySet;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class ColumnSizeDefaults implements PropertyHandler {
    public static final ColumnSizeDefaults INSTANCE = new ColumnSizeDefaults();

    /**
     * Accepts text such as "2", "2.5X" or "3×"; the whole string must match, so " 2x" or "-1" do
     * not.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("([0-9][0-9]*(?:\\.[0-9]*)?)[Xx\u00d7]?");
    private static final BigDecimal MAX_SIZE = new BigDecimal(100);

    @Override
    public void apply(DriverDescriptor descriptor, PropertySet properties, PropertyInfo provider) {
        applyDefaultSize(provider, "defaultbinarysize");
        applyDefaultSize(provider, "defaultvarcharsize");
    }

    @Override
    public void reset(DriverDescriptor descriptor, PropertySet properties, PropertyInfo provider) {
    }

    private static void applyDefaultSize(PropertyInfo provider, String propertyName) {
        String value = provider.getString(propertyName);
        String defaultValue = provider.getDescriptors().get(propertyName).getDefaultValue().toString();
        BigDecimal bd = null;

        if (SIZE_PATTERN.matcher(value).matches()) {
            bd = parseSize(value);
        }

        // Example: "150x" parses to 150, which exceeds the maximum of 100, so the descriptor
        // default is parsed instead; "2.50X" passes and is written as "2.50x".
        if (bd == null || bd.compareTo(BigDecimal.ZERO) <= 0 || bd.compareTo(MAX_SIZE) > 0) {
            bd = parseSize(defaultValue);
        }

        provider.setValue(propertyName, bd.toPlainString() + 'x');
    }

    private static BigDecimal parseSize(String value) {
        BigDecimal size;
        try {
            size = new BigDecimal(CoreUtil.keepChars(value, "0123456789."));
        } catch (NumberFormatException e) {
            size = null;
        }
        return size;
    }
}
