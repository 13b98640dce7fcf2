package com.torneno.cache.persist;

import java.io.Serializable;

public interface CacheUpdate extends Serializable {

  /**
   * Applies this cache update to the local objects.
   */
  void localCacheUpdate();
}
