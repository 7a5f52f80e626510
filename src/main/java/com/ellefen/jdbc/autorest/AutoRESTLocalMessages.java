/*
 * Adds a base error code of 10800 to the inherited codes.
 */
package com.ellefen.jdbc.autorest;

import com.ellefen.pxrest.PxRestErrorCodes;

public class AutoRESTLocalMessages extends PxRestErrorCodes  {
    public static final int BASE_ERROR_CODE = 10800;
}
