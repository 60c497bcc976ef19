package com.cylara.mobiaudit.common;

/**
 * Something that provides display text.
 */
public abstract interface Labeled {
  public abstract String getLabel();
}
