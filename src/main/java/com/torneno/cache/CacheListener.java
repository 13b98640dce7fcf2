/*
 * Callbacks that receive only the key of an entry that is put, evicted or removed.
 */
package com.torneno.cache;

public interface CacheListener {

  void onPut(Object key);

  void onEvict(Object key);

  void onRemove(Object key);
}
