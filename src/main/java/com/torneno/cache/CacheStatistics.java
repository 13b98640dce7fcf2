/*
 * Counters of hits, misses, stored objects, removals and updates, plus the object limit.
 */
package com.torneno.cache;

public interface CacheStatistics {

  int getCacheHits();

  int getCacheMisses();

  int getObjectCount();

  int getRemoveCount();

  int getUpdateCount();

  int getMaxObjects();
}
