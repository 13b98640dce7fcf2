/*
 * Wraps the DAO so that each cache operation runs in a Spring transaction when it is called
 * through a Spring proxy. On write, raw bytes become an entity row; on read, that row becomes raw
 * bytes again.
 */
package com.torneno.cache.sail.db;

import java.sql.Timestamp;

import org.springframework.transaction.annotation.Transactional;

public class StatefulSailCacheDatabaseServiceImpl implements StatefulSailCacheDatabaseService {

    private final StatefulSailCacheDao dao;

    public StatefulSailCacheDatabaseServiceImpl(StatefulSailCacheDao dao) {
        this.dao = dao;
    }

    @Transactional
    @Override
    public void put(String key, byte[] serializedEntry) {
        StatefulSailCacheEntry entry = new StatefulSailCacheEntry(key, serializedEntry);
        // Stamped with the current time on every write, so overwriting an existing key also
        // refreshes its timestamp.
        entry.setUpdatedTs(new Timestamp(System.currentTimeMillis()));
        dao.createOrUpdate(entry);
    }

    @Transactional
    @Override
    public byte[] get(String key) {
        // Stays null when the DAO finds no row, so callers see a miss as null rather than as an
        // exception.
        byte[] serializedCacheEntry = null;
        StatefulSailCacheEntry cacheEntry = dao.get(key);
        if (cacheEntry != null) {
            serializedCacheEntry = cacheEntry.getSerializedEntry();
        }
        return serializedCacheEntry;
    }

    @Transactional
    @Override
    public void remove(String key) {
        dao.delete(key);
    }

    @Transactional
    @Override
    public void removeExpired(long expirationInMillis) {
        // The value is passed through unchanged; the DAO decides how it is compared with stored
        // entries.
        dao.deleteExpired(expirationInMillis);
    }

    @Transactional
    @Override
    public void removeAll() {
        dao.deleteAll();
    }
}
