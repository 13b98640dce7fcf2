/*
 * Wraps another Cache as a read-only view. Reads, size checks, statistics and listener
 * registration pass straight to the wrapped cache, and every method that would change contents
 * throws UnsupportedOperationException. Nothing is copied, so changes made directly on the wrapped
 * cache still show through this view.
 */
package com.torneno.cache.adapter;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheEntry;
import com.torneno.cache.CacheListener;
import com.torneno.cache.CacheStatistics;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class UnmodifiableCache implements Cache {

  /**
   * The wrapped cache, set once in the constructor and never null after it returns.
   */
  private Cache cache;

  public UnmodifiableCache( Cache cache ) {
    if (cache == null) {
      throw new NullPointerException("Could not create unmodifiable cache. Null argument received.");
    }
    this.cache = cache;
  }

  public Object get(Object key) {
    return cache.get(key);
  }

  public CacheEntry getCacheEntry(Object key) {
    return cache.getCacheEntry(key);
  }

  public boolean containsKey(Object key) {
    return cache.containsKey(key);
  }

  public Object put(Object key, Object value) {
    throw new UnsupportedOperationException("put operation not supported.");
  }

  public void putAll(Map entries) {
    throw new UnsupportedOperationException("putAll operation not supported.");
  }

  public Object remove(Object key) {
    throw new UnsupportedOperationException("remove operation not supported.");
  }

  public Object[] remove(Object[] key) {
    throw new UnsupportedOperationException("remove operation not supported.");
  }

  /**
   * Delegates to remove, so both local variants throw the same UnsupportedOperationException as
   * the shared ones.
   */
  public Object removeLocal(Object key) {
    return remove(key);
  }

  public Object[] removeLocal(Object[] keys) {
    return remove(keys);
  }

  public void clear() {
    throw new UnsupportedOperationException("clear operation not supported.");
  }

  public void clearLocal() {
    clear();
  }

  public int size() {
    return cache.size();
  }

  public boolean isEmpty() {
    return cache.isEmpty();
  }

  /**
   * Listeners are registered on the wrapped cache itself, so they are notified of its events even
   * though this view cannot change anything.
   */
  public void addListener(CacheListener listener) {
    cache.addListener(listener);
  }

  public void removeListener(CacheListener listener) {
    cache.removeListener(listener);
  }

  public CacheStatistics getCacheStatistics() {
    return cache.getCacheStatistics();
  }
  
  public boolean containsValue(Object value) {
    return cache.containsValue(value);
  }

  /**
   * The key, value and entry collections are wrapped by Collections so callers cannot change the
   * cache through them. They show whatever the wrapped cache's own collections show.
   */
  public Set<Object> keySet() {
    return Collections.unmodifiableSet( cache.keySet() );
  }

  public Collection<Object> values() {
    return Collections.unmodifiableCollection( cache.values() );
  }

  public Set<Map.Entry<Object, Object>> entrySet() {
    return Collections.unmodifiableSet( cache.entrySet() );
  }
}
