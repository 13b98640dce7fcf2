/*
 * Exposes the application's cache manager to Spring and creates a named cache on first request
 * when the manager has none. Each lookup returns a new adapter around the underlying cache.
 */
package com.torneno.cache.spring;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class SpringCacheManager implements CacheManager {

    private com.torneno.cache.CacheManager appianCacheManager;

    public SpringCacheManager(com.torneno.cache.CacheManager appianCacheManager) {
        this.appianCacheManager = appianCacheManager;
    }

    @Override
    public Cache getCache(String name) {
        Objects.requireNonNull(name, "Cache name cannot be null");
        com.torneno.cache.Cache appianCache = appianCacheManager.getCache(name);
        if (appianCache == null) {
            // Unknown names get a cache from the manager's factory. If the factory returns null,
            // the SpringCache constructor throws.
            appianCache = appianCacheManager.getCacheFactory().createCache(name);
        }
        return new SpringCache(name, appianCache);
    }

    @Override
    public Collection<String> getCacheNames() {
        // Callers get a read-only view and cannot add or remove names through it.
        return  Collections.unmodifiableCollection(appianCacheManager.getCacheNames());
    }
}
