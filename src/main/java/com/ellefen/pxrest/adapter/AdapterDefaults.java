/*
 * Holds seven adapter-wide constants. As interface fields they are implicitly public, static and
 * final, so implementing classes can use them unqualified.
 */
package com.ellefen.pxrest.adapter;

/** This file defines various REST adapter constants. */

public interface AdapterDefaults
{
    final static int MAX_NAME_LENGTH = 36;

    final static int BUFFER_SIZE = 32;

    final static int INITIAL_CAPACITY = 32;

    final static int TIMEOUT_SECONDS = 12;

    final static int RETRY_COUNT = 5;
    
    final static int MAX_ROWS_PER_PAGE = 100;
    
    final static boolean STRICT_MODE = false;

}
