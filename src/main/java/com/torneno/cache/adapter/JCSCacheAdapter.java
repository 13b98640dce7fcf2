/*
 * Implements the project's Cache interface on top of a JCS CompositeCache. Construction goes
 * through AbstractCacheAdapter, and only the Reader hook is overridden. The configuration text is
 * therefore loaded as Properties, fed to a fresh CompositeCacheManager, and the region named after
 * this class's fully qualified name becomes adaptee. Map-style calls cast keys to Serializable and
 * forward to adaptee. put and remove return null rather than previous values, and each local
 * variant does the same as its plain counterpart. Listener registration only logs a warning, while
 * containsValue, values and entrySet throw UnsupportedOperationException.
 */
package com.torneno.cache.adapter;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheEntry;
import com.torneno.cache.CacheListener;
import com.torneno.cache.CacheStatistics;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.jcs.engine.CacheElement;
import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.apache.jcs.engine.control.CompositeCache;
import org.apache.jcs.engine.control.CompositeCacheManager;
import org.apache.log4j.Logger;

public class JCSCacheAdapter extends AbstractCacheAdapter implements Cache {

	private static final String LOG_NAME = JCSCacheAdapter.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);
	
	@VisibleForTesting
	protected CompositeCache adaptee;
	/**
	 * Created together with adaptee and reads adaptee live on each call.
	 */
	private CacheStatistics cacheStatistics;
	
	public JCSCacheAdapter(String config) throws IOException {
		configure(config);
	}
	
	public JCSCacheAdapter(InputStream config) throws IOException {
		configure(config);
	}
	
	/**
	 * Every construction builds its own CompositeCacheManager. Any failure is wrapped in an
	 * unchecked exception, so it skips the base class's fallback chain and leaves the constructor
	 * directly.
	 */
	@Override
	protected void construct(Reader config) {
		try {			
			CompositeCacheManager ccm = new CompositeCacheManager();
			
			Properties configProps = new Properties();
			configProps.load(config);
			
			ccm.configure(configProps);
			adaptee = ccm.getCache(JCSCacheAdapter.class.getName());	
			cacheStatistics = new JCSCacheStatisticsAdapter();
		} catch (Exception e) {
			throw new RuntimeException("Could not create JCSCacheAdapter. An error occurred while trying to parse the JCS configuration file.", e);
		}
	}
	
	@Override
	public Object get(Object key) {
		// A key that is not Serializable fails the cast here, and nothing in this method catches
		// it.
		ICacheElement element = adaptee.get((Serializable) key);
		return element != null ? element.getVal() : null;
	}

	@Override
	public CacheEntry getCacheEntry(Object key) {
		ICacheElement element = adaptee.get((Serializable) key);
		return element != null ? new JCSCacheEntryAdapter(element) : null;
	}
	
	@Override
	public boolean containsKey(Object key) {
		// Goes through a full get, so a key whose element holds a null value reports as absent.
		return get(key) != null;
	}

	@Override
	public Object put(Object key, Object value) {
		try {
			// Each element gets the region's default element attributes. A failed update or failed
			// cast is logged and swallowed, and put returns null in every case.
			CacheElement element = new CacheElement(adaptee.getCacheName(), (Serializable) key, value);
			element.setElementAttributes(adaptee.getElementAttributes());
			adaptee.update(element);
		} catch (IOException e) {
			LOG.error("put operation failed. key : \'" + key + "\' value : \'" + value + "\'", e);
		} catch (ClassCastException e) {
            LOG.error("put operation failed. key (" + key.getClass().getName() + ") or value (" + value.getClass().getName() + ") are NOT Serializable");
		}
		return null;
	}

	@SuppressWarnings("unchecked")
    @Override
	public void putAll(Map entries) {
		// Entries are put one by one, so a failing entry is logged and the remaining entries are
		// still stored.
		Iterator it = entries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			put(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public Object remove(Object inkey) {
		// The removed value is not looked up, so callers always get null.
		adaptee.remove((Serializable) inkey);
		return null;
	}

	@Override
	public Object[] remove(Object[] inkey) {
	    // Removes each key in turn and returns null instead of an array of removed values.
	    for (Object k : inkey) {
	        remove(k);
	    }
	    return null;
	}
	
    @Override
    public Object removeLocal(Object key) {
        // The local variant behaves exactly like remove in this adapter.
        return remove(key);
    }
    
    @Override
    public Object[] removeLocal(Object[] key) {
        return remove(key);
    }
	
	@Override
	public void clear() {
		try {
			// An IOException from the region is logged with this adapter's description and not
			// rethrown.
			adaptee.removeAll();
		} catch (IOException e) {
			LOG.error("clear operation failed. info : " + toString(), e);
		}
	}
	
    @Override
    public void clearLocal() {
        clear();
    }

	@Override
	public int size() {
		return adaptee.getSize();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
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
		return cacheStatistics;
	}
	
	@Override
	public String toString() {
		return adaptee.toString();
	}
	
	/**
	 * Reads counters from adaptee on every call. Hits add the auxiliary and RAM hit counts, and
	 * misses add expired and not-found misses.
	 */
	protected class JCSCacheStatisticsAdapter implements CacheStatistics {
		
		public int getCacheHits() {
			return adaptee.getHitCountAux() + adaptee.getHitCountRam();
		}

		public int getCacheMisses() {
			return adaptee.getMissCountExpired() + adaptee.getMissCountNotFound();
		}
		
		public int getObjectCount() {
			return adaptee.getSize();
		}

		public int getRemoveCount() {
			return adaptee.getRemoveCount();
		}

		public int getUpdateCount() {
			return adaptee.getUpdateCount();
		}

		public int getMaxObjects() {
			return adaptee.getCacheAttributes().getMaxObjects();
		}
	}
	
	/**
	 * Wraps one element and captures its attributes at construction, leaving attrs null when the
	 * element is null.
	 */
	protected class JCSCacheEntryAdapter implements CacheEntry {

		private ICacheElement element;
		private IElementAttributes attrs;
		
		public JCSCacheEntryAdapter(ICacheElement element) {
			this.element = element;
			this.attrs = (element != null) ? this.element.getElementAttributes() : null ;
		}
		
		public Object getKey() {
			return element.getKey();
		}

		public Object getValue() {
			return element.getVal();
		}
		
		/**
		 * Counts the time to live from the moment of the call, not from when the element was
		 * stored. With 60 seconds, each call returns now plus 60,000 ms.
		 */
		public long getExpirationTime() {
			return (this.attrs.getTimeToLiveSeconds() * 1000L) + System.currentTimeMillis();
		}

		public boolean isValid() {
			// Treats an entry as valid only when its time to live is positive.
			return (this.attrs.getTimeToLiveSeconds() > 0);
		}

		public int getSize() {
			return this.attrs.getSize();
		}
	}
	
	// Not supported by this adapter.
    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Object> keySet() {
        // Copies the keys of the region's memory tier only into a new set, so later cache changes
        // do not affect the returned set.
        return Sets.newHashSet(adaptee.getMemoryCache().getKeyArray());
    }

    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {        
        throw new UnsupportedOperationException();
    }
}
