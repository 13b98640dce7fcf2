/*
 * Stores, fetches and deletes serialized cache entries as raw byte arrays keyed by string.
 */
package com.torneno.cache.sail.db;

public interface StatefulSailCacheDatabaseService {
    void put(String key, byte[] serializedEntry);

    byte[] get(String key);

    void remove(String key);

    void removeAll();

    void removeExpired(long expirationInMillis);
}
