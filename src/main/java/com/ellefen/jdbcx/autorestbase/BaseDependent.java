package com.ellefen.jdbcx.autorestbase;

/**
 * An object that can be invalidated and can report the object that owns it.
 */
interface BaseDependent
{
  public final static String footprint = "$Revision: #1 $"; //$NON-NLS-1$

  /**
   * Invalidates this dependent.
   */
  void invalidate();

  /**
   * Returns the owner of this dependent.
   */
  Object getOwner();
}
