/*
 * Configuration, named by the string passed to its superclass, that gives each instance its own
 * JMS-based distributor for cache updates.
 */
package com.torneno.cache.persist;

import com.torneno.common.config.AbstractConfiguration;

public class CacheUpdateConfiguration extends AbstractConfiguration {
  private CacheUpdateDistributor cacheUpdateDistributor;
  
  public CacheUpdateConfiguration() {
    super("conf.cache.update");
    cacheUpdateDistributor = new JmsCacheUpdateDistributor();
  }
  
  public CacheUpdateDistributor getCacheUpdateDistributor() {
    return cacheUpdateDistributor;
  }
}
