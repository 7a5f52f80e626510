package com.ellefen.jdbc.autorestbase;

/**
 * Names derived from class names.
 */
public class ClassNames
{
    /**
     * The simple class name less the suffix: "class a.b.AutoRESTImplConnection" (or the plain
     * name, or an object's "a.b.X@1f" text) with "ImplConnection" gives "AutoREST".
     */
    public static String baseName(String classText, String suffix) {
        String name = classText.trim();
        int blank = name.lastIndexOf(' ');
        if (blank >= 0) {
            name = name.substring(blank + 1);
        }
        int at = name.indexOf('@');
        if (at >= 0) {
            name = name.substring(0, at);
        }
        name = name.substring(name.lastIndexOf('.') + 1);
        return StringUtil.stripSuffix(name, suffix);
    }
}
