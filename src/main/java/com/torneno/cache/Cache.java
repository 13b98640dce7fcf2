package com.torneno.cache;

import java.util.Map;

/**
 * A named cache of objects, keyed like a Map, with listeners, statistics and local-only removal.
 */
public interface Cache extends Map<Object, Object> {

  CacheEntry getCacheEntry(Object key);

  Object[] remove(Object[] keys);

  Object removeLocal(Object key);

  Object[] removeLocal(Object[] keys);

  void clearLocal();

  void addListener(CacheListener listener);

  void removeListener(CacheListener listener);

  CacheStatistics getCacheStatistics();
}
