/*
 * Declares accessors for one cached entry's key, value, expiration time, validity and size.
 */
package com.torneno.cache;

public interface CacheEntry {

  Object getKey();

  Object getValue();

  long getExpirationTime();

  boolean isValid();

  int getSize();
}
