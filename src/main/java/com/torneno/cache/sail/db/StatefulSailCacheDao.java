/*
 * Data access for string-keyed cache entries, adding a bulk delete driven by a millisecond
 * expiration value.
 */
package com.torneno.cache.sail.db;

import com.torneno.common.persistence.GenericDao;

public interface StatefulSailCacheDao extends GenericDao<StatefulSailCacheEntry, String> {
    void deleteExpired(long expirationInMillis);
}
