package com.ellefen.autorestphoenix.api;

import com.ellefen.jdbc.autorestbase.BaseLicense;

/**
 * {@link BaseLicense} for {@link PhoenixDriver} with the CPU and license term checks turned off.
 *
 */
public class PhoenixLicense extends BaseLicense {

    /**
     * Both checks are constants, so no setting can turn them back on.
     */
    @Override
    public boolean doCPUCheck() {
        return false;
    }

    @Override
    public boolean doLicenseTermCheck() {
        return false;
    }
}
