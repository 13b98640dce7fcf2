/*
 * A process-wide singleton that owns one factory, built with a reference back to this manager.
 * Each createCache call on that factory ends in register, so every cache it makes can be looked up
 * by name here.
 */
package com.torneno.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the named caches that its CacheFactory makes.
 */
public class CacheManager {
  private static final CacheManager INSTANCE = new CacheManager();

  private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
  private final CacheFactory cacheFactory = new CacheFactory(this);

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  /**
   * Returns null for a name that was never registered.
   */
  public Cache getCache(String name) {
    return caches.get(name);
  }

  public Set<String> getCacheNames() {
    // Live view of the map's keys, so it shows caches registered later.
    return caches.keySet();
  }

  public CacheFactory getCacheFactory() {
    return cacheFactory;
  }

  void register(String name, Cache cache) {
    caches.put(name, cache);
  }
}
