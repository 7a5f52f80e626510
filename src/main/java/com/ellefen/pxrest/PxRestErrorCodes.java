/*
 * Declares 25 integer error codes, 9800 through 9824, and each constant holds the number in its
 * own name. Because the class extends ErrorCodes, callers reach these codes and the inherited ones
 * through one class. The numbers run in sequence with no gaps and no number is declared twice.
 * Nothing here says what any code means.
 */
package com.ellefen.pxrest;

import com.ellefen.autorestphoenix.api.ErrorCodes;

/**
 * Error codes specific to PxRest
 */
public class PxRestErrorCodes extends ErrorCodes
{
    public static final int ERROR_9800 = 9800;
    public static final int ERROR_9801 = 9801;
    public static final int ERROR_9802 = 9802;
    public static final int ERROR_9803 = 9803;
    public static final int ERROR_9804 = 9804;
    public static final int ERROR_9805 = 9805;
    public static final int ERROR_9806 = 9806;
    public static final int ERROR_9807 = 9807;
    public static final int ERROR_9808 = 9808;
    public static final int ERROR_9809 = 9809;
    public static final int ERROR_9810 = 9810;
    public static final int ERROR_9811 = 9811;
    public static final int ERROR_9812 = 9812;
    public static final int ERROR_9813 = 9813;
    public static final int ERROR_9814 = 9814;
    public static final int ERROR_9815 = 9815;
    public static final int ERROR_9816 = 9816;
    public static final int ERROR_9817 = 9817;
    public static final int ERROR_9818 = 9818;
	public static final int ERROR_9819 = 9819;
	public static final int ERROR_9820 = 9820;
	public static final int ERROR_9821 = 9821;
	public static final int ERROR_9822 = 9822;
	public static final int ERROR_9823 = 9823;
	public static final int ERROR_9824 = 9824;
}
