/*
 * Each call builds a new adapter from the same configuration file and registers it in the manager
 * under the given name. A later call with the same name replaces the earlier cache there. An
 * IOException while building becomes an unchecked RuntimeException naming the cache.
 */
package com.torneno.cache;

import com.torneno.cache.adapter.JCSCacheAdapter;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Makes the named caches of its CacheManager from the JCS configuration cache.ccf on the classpath.
 */
public class CacheFactory {
  private static final Logger LOG = Logger.getLogger(CacheFactory.class);
  private static final String CONFIGURATION = "cache.ccf";

  private final CacheManager cacheManager;

  /**
   * Package-private, so only code in this package, such as CacheManager, can make a factory.
   */
  CacheFactory(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  public Cache createCache(String name) {
    try {
      Cache cache = new JCSCacheAdapter(CONFIGURATION);
      cacheManager.register(name, cache);
      LOG.info("Created cache " + name);
      return cache;
    } catch (IOException e) {
      throw new RuntimeException("Could not create cache " + name, e);
    }
  }
}
