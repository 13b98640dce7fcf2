/*
 * A cache that stores nothing: writes are discarded, lookups miss, and size, key, value and entry
 * views are always empty. It holds no state, so calls may come in any order. Entry, listener and
 * statistics calls only log a warning, and the local variants delegate to their cluster-wide
 * counterparts.
 */
package com.torneno.cache.adapter;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheEntry;
import com.torneno.cache.CacheListener;
import com.torneno.cache.CacheStatistics;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DisabledCache implements Cache {

	private static final String LOG_NAME = DisabledCache.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);
	
	@Override
	public Object get(Object key) {
		// Every lookup misses because put never stores anything, so null here cannot tell an
		// absent key from a stored null value.
		return null;
	}

	
	@Override
	public CacheEntry getCacheEntry(Object key) {
		LOG.warn("Method getCacheEntry not implemented.");
		return null;
	}

	@Override
	public boolean containsKey(Object key) {
		return false;
	}

	@Override
	public Object put(Object key, Object value) {
		return null;
	}

	@Override 
	public void putAll(Map map) {
	}
	
	@Override
	public Object remove(Object key) {
		return null;
	}

	@Override
	public Object[] remove(Object[] key) {
		// The batch remove returns null rather than an array, so callers get no per-key results
		// and must check for null.
		return null;
	}

    @Override
    public Object removeLocal(Object key) {
        // Delegating keeps the local variants identical to the plain no-op methods.
        return remove(key);
    }
    
    @Override
    public Object[] removeLocal(Object[] key) {
        return remove(key);
    }
	
	@Override
	public void clear() {
	}
	
    @Override
    public void clearLocal() {
        clear();
    }

	@Override
	public int size() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}


	@Override
	public void addListener(CacheListener listener) {
		LOG.warn("Method addListener not implemented.");
	}

	@Override
	public void removeListener(CacheListener listener) {
		LOG.warn("Method removeListener not implemented.");		
	}

	@Override
	public CacheStatistics getCacheStatistics() {
		LOG.warn("Method getCacheStatistics not implemented.");
		// Callers reading statistics must handle a null result.
		return null;
	}
	
    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Set<Object> keySet() {
        return Collections.emptySet();
    }

    @Override
    public Collection<Object> values() {
        // The immutable empty set also serves as the values collection.
        return Collections.emptySet();
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
