/*
 * Declares a single count() method for types that report a number of items.
 */
package com.cylara.mobiaudit.common;

public abstract interface Countable {
  public abstract int count();
}
