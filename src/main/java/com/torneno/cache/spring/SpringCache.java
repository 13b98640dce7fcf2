/*
 * Adapts the application's own cache to Spring's Cache interface so that Spring caching can use it
 * by name. Every read, write, eviction and clear goes straight to the wrapped cache, and results
 * are put in Spring's value holder where the interface asks for one. A stored null cannot be told
 * apart from a miss here, because both come back as null.
 */
package com.torneno.cache.spring;

import java.util.Objects;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

public class SpringCache implements Cache {

    private final String cacheName;
    private final com.torneno.cache.Cache appianCache;

    public SpringCache(String cacheName, com.torneno.cache.Cache appianCache) {
        Objects.requireNonNull(cacheName, "Cache Name must not be null");
        Objects.requireNonNull(appianCache, "Appian Cache must not be null");
        this.cacheName = cacheName;
        this.appianCache = appianCache;
    }

    @Override
    public String getName() {
        return cacheName;
    }

    @Override
    public Object getNativeCache() {
        return appianCache;
    }

    @Override
    public ValueWrapper get(Object key) {
        Object cachedValue = appianCache.get(key);
        return toWrapper(cachedValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Object key, Class<T> type) {
        Object cachedValue = appianCache.get(key);
        // A null value or a null type skips the check and is returned as is. For example, a cached
        // Integer requested as String throws here instead of failing later with a cast error.
        if (cachedValue != null && type != null && ! type.isInstance(cachedValue)) {
            throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + cachedValue);
        }
        return (T) cachedValue;
    }

    @Override
    public void put(Object key, Object value) {
        appianCache.put(key, value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public ValueWrapper putIfAbsent(Object key, Object value) {
        Object cachedValue = appianCache.putIfAbsent(key, value);
        return toWrapper(cachedValue);
    }

    @Override
    public void evict(Object key) {
        appianCache.remove(key);
    }

    @Override
    public void clear() {
        appianCache.clear();
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this)
                .add("cacheName", cacheName)
                .toString();
    }

    /**
     * Returns null rather than an empty wrapper, which Spring reads as a cache miss.
     */
    private ValueWrapper toWrapper(Object cachedValue) {
        if (cachedValue != null) {
            return new SimpleValueWrapper(cachedValue);
        }
        return null;
    }
}
