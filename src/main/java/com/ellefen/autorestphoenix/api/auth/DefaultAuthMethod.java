package com.ellefen.autorestphoenix.api.auth;

/**
 * The method a connection uses when it names none: no authentication.
 */
public class DefaultAuthMethod extends NoneAuthMethod
{
}
