package com.ellefen.pxrest.adapter;

/**
 * The dialect of a REST configuration; toString() is the constant's name.
 */
public enum RestSyntax
{
    RESTY, DSO, OPENAPI, JIRA, ODATA2, ODATA4
}
