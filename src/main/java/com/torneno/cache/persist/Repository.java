/*
 * Static access to one named cache, created through the CacheManager's factory when the class
 * loads. If creation fails, the error is logged and the repository is switched off. After that,
 * get returns null, containsKey returns false, and put, remove and clear do nothing. Values
 * implementing DeepCloneable are stored as the result of their clone() rather than as the caller's
 * instance.
 */
package com.torneno.cache.persist;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheManager;
import com.torneno.suiteapi.common.DeepCloneable;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A local, cache-backed repository for storing objects.
 */
public class Repository  {
  private static final Logger LOG = Logger.getLogger(Repository.class);
  private static Cache repository;
  private static final String LOCAL_REPOSITORY = "local_repository";

  public static final String REPOSITORY = LOCAL_REPOSITORY;

  /**
   * Cleared only by init when creating the cache throws; nothing sets it back to true.
   */
  private static boolean REPOSITORY_ENABLED = true;

  static {
    init();
  }

  private static void init() {
    if (repository == null) {
      try {
        CacheFactory factory = CacheManager.getInstance().getCacheFactory();
        repository = factory.createCache(LOCAL_REPOSITORY);
        LOG.info("Enabled Cache Repository: " + LOCAL_REPOSITORY);
      } catch (Throwable t) {
        LOG.error("Could not enable Cache Repository: " + LOCAL_REPOSITORY, t);
        REPOSITORY_ENABLED = false;
      }

    }
  }

  public static Object get(String key) {
    if (!REPOSITORY_ENABLED) {
      return null;
    } else {
      return repository.get(key);
    }

  }

  public static Object put(String key, Object value) {
    if (!REPOSITORY_ENABLED) {
      return null;
    } else {
      // The clone is stored, so the caller's own instance is not the one held in the cache.
      if (value instanceof DeepCloneable) {
        value = ((DeepCloneable) value).clone();
      }
      return repository.put(key, value);
    }
  }

  public static boolean containsKey(Object key) {
    if (!REPOSITORY_ENABLED) {
      return false;
    } else {
      return repository.containsKey(key);
    }
  }

  public static void remove(String key) {
    if (!REPOSITORY_ENABLED) {
      return;
    } else {
      repository.remove(key);
    }
  }

  public static void removeLocal(String... keys) {
    if (!REPOSITORY_ENABLED) {
      return;
    } else {
      repository.removeLocal(keys);
    }
  }

  public static void clear() {
    if (!REPOSITORY_ENABLED) {
      return;
    } else {
      repository.clear();
    }
  }

  public static Set<Object> keySet() {
    // Returns a copy in a new HashSet, so callers may change it without touching the cache.
    return Sets.newHashSet(repository.keySet());
  }

  public static int getMaxObjects() { 
    return repository.getCacheStatistics().getMaxObjects();
  }
}
