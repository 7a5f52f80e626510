package com.ellefen.jdbc.autorestbase;

/**
 * The licence settings of a driver: which checks apply to it. A driver's subclass turns checks
 * off; this class runs none itself.
 */
public class BaseLicense
{
    /**
     * Whether the number of processors is checked.
     */
    public boolean doCPUCheck() {
        return true;
    }

    /**
     * Whether the licence term is checked.
     */
    public boolean doLicenseTermCheck() {
        return true;
    }
}
