/*
 * Hibernate DAO for StatefulSailCacheEntry rows keyed by String, adding a bulk delete of entries
 * whose updatedTsLong is at or before a cutoff computed from the current time.
 */
package com.torneno.cache.sail.db;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import org.hibernate.Query;

public class StatefulSailCacheDaoHbImpl extends GenericDaoHbImpl<StatefulSailCacheEntry, String> implements StatefulSailCacheDao {

    public StatefulSailCacheDaoHbImpl(DaoContext context) {
        super(context);
    }

    public StatefulSailCacheDaoHbImpl(Class<StatefulSailCacheEntry> persistentClass, DaoContext context) {
        super(persistentClass, context);
    }

    @Override
    public void deleteExpired(long expirationInMillis) {
        // Example: with now at 1,000,000 ms and an expiration of 60,000 ms, ts is 940,000, so rows
        // updated at or before 940,000 are deleted.
        long ts = System.currentTimeMillis() - expirationInMillis;
        Query query = getSession().createQuery("delete " + getEntityName() + " where updatedTsLong <= :ts");
        query.setParameter("ts", ts);
        query.executeUpdate();
    }
}
