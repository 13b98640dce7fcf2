/*
 * Implements the project's Cache interface on top of a JBoss TreeCache running in local mode. Each
 * cache key becomes a one-element node path directly under the tree root, and the value is stored
 * in that node under the fixed attribute VALUE_KEY. The batch and local operations loop over or
 * delegate to the single-key methods, and most tree exceptions are rethrown unchecked. Project
 * listeners are wrapped in tree listeners, and the wrapper for each listener is remembered so the
 * same instance can be unregistered later.
 */
package com.torneno.cache.adapter;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheEntry;
import com.torneno.cache.CacheListener;
import com.torneno.cache.CacheStatistics;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jboss.cache.Fqn;
import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;
import org.jboss.cache.TreeCacheListener;
import org.jgroups.View;

public class JBossCacheAdapter implements Cache {
    
    private static final String LOG_NAME = JBossCacheAdapter.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_NAME);
    
    /**
     * Fixed attribute name under which every node holds its value, shared by get and put so both
     * read and write the same slot.
     */
    private static final String VALUE_KEY = "key"; 

    private TreeCache _adaptee;
    /**
     * Maps each registered CacheListener to the wrapper handed to the tree cache; removeListener
     * needs that exact wrapper instance to unregister it.
     */
    private Map _listeners = new HashMap();
    

    public JBossCacheAdapter() throws Exception {
        // Passing null skips the property configuration step, so the cache starts with local mode
        // and the tree's defaults.
        this(null);
    }

    public JBossCacheAdapter(String config_) {    
        try {
            _adaptee = new TreeCache();        
            // Local mode is set before the optional configuration is applied.
            _adaptee.setCacheMode(TreeCache.LOCAL);
            
            if (config_ != null) {
                PropertyConfigurator configurator = new PropertyConfigurator();
                configurator.configure(_adaptee, config_);
            }
            // The service is started only after any configuration is done; checked failures from
            // any step surface as a RuntimeException out of the constructor.
            _adaptee.startService();
            
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }
    
    /**
     * @see com.torneno.cache.Cache#get(java.lang.Object)
     */
    @Override
    public Object get(Object key_) {
        try {
            return _adaptee.get(new Fqn(key_), VALUE_KEY);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }
    
    /**
     * @see com.torneno.cache.Cache#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key_) {
        return _adaptee.exists(new Fqn(key_));
    }

    /**
     * @see com.torneno.cache.Cache#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Object put(Object key_, Object value_) {
        try {
            // Returns whatever the tree reports as the prior value of the attribute in that node.
            return _adaptee.put(new Fqn(key_), VALUE_KEY, value_);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }
    
    /**
     * @see com.torneno.cache.Cache#putAll(java.util.Map)
     */
    @Override
    public void putAll(Map entries_) {
        // Entries are stored one at a time through put, so an exception partway through leaves the
        // earlier entries in place.
        Iterator it = entries_.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @see com.torneno.cache.Cache#remove(java.lang.Object)
     */
    @Override
    public Object remove(Object key_) {
        try {
            // Removes the whole node for the key; this method returns null whatever was stored.
            _adaptee.remove(new Fqn(key_));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        return null;
    }

    @Override
    public Object[] remove(Object[] keys_) {
        for (Object k : keys_) {
            remove(k);
        }
        return null;
    }

    @Override
    public Object removeLocal(Object key_) {
        // The cache runs in local mode, so local removal uses the same path as ordinary removal.
        return remove(key_);
    }

    @Override
    public Object[] removeLocal(Object[] keys_) {
        return remove(keys_);
    }
    
    /**
     * @see com.torneno.cache.Cache#clear()
     */
    @Override
    public void clear() {
        try {
            // Unlike the other operations, a failure here is only logged, so callers get no
            // exception.
            _adaptee.remove("");
        } catch (Exception e) {
            LOG.error("clear operation failed", e);
        }
    }

    @Override
    public void clearLocal() {
        clear();
    }

    /**
     * @see com.torneno.cache.Cache#size()
     */
    @Override
    public int size() throws ConcurrentModificationException {
        // Reports the tree's node count rather than a count of stored values, and isEmpty relies
        // on this figure.
        return _adaptee.getNumberOfNodes();
    }
    
    /**
     * @see com.torneno.cache.Cache#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * @see com.torneno.cache.Cache#addListener(com.torneno.cache.CacheListener)
     */
    @Override
    public void addListener(CacheListener listener_) {
        JBossCacheListenerAdapter listenerAdapter =
                new JBossCacheListenerAdapter(listener_);
        _listeners.put(listener_, listenerAdapter);
        // The wrapper is recorded in the map before it is registered with the tree.
        _adaptee.addTreeCacheListener(listenerAdapter);
    }

    /**
     * @see com.torneno.cache.Cache#removeListener(com.torneno.cache.CacheListener)
     */
    @Override
    public void removeListener(CacheListener listener_) {
        JBossCacheListenerAdapter listenerAdapter =
                (JBossCacheListenerAdapter) _listeners.remove(listener_);
        // An unknown or already removed listener is rejected here, before the tree is touched.
        if (listenerAdapter == null) {
            throw new IllegalArgumentException(
                    "Attempt to remove a listener that has not been added " +
                    "previously: " + listener_);
        }
        _adaptee.removeTreeCacheListener(listenerAdapter);
    }

    /**
     * @see com.torneno.cache.Cache#getCacheEntry(java.lang.Object)
     */
    @Override
    public CacheEntry getCacheEntry(Object key_) {
        // TODO: implement this
        LOG.warn("Method getCacheEntry not implemented.");
        return null;
    }
    
    /**
     * @see com.torneno.cache.Cache#getCacheStatistics()
     */
    @Override
    public CacheStatistics getCacheStatistics() {
        // TODO: implement this
        LOG.warn("Method CacheStatistics not implemented.");
        return null;
    }

    /**
     * Translates tree node events into CacheListener callbacks, passing the name taken from the
     * event's node path.
     */
    protected class JBossCacheListenerAdapter implements TreeCacheListener {

        CacheListener _delegate;

        public JBossCacheListenerAdapter(CacheListener delegate_) {
            _delegate = delegate_;
        }

        public void nodeCreated(Fqn fqn_) {
            // Creating a node and modifying one are both reported to the delegate as onPut.
            _delegate.onPut(fqn_.getName());
        }

        public void nodeEvicted(Fqn fqn_) {
            _delegate.onEvict(fqn_.getName());
        }

        /**
         * Load, visit, view-change and start/stop events are not forwarded to the delegate.
         */
        public void nodeLoaded(Fqn fqn_) {
        }

        public void nodeModified(Fqn fqn_) {
            _delegate.onPut(fqn_.getName());
        }

        public void nodeRemoved(Fqn fqn_) {
            _delegate.onRemove(fqn_.getName());
        }

        public void nodeVisited(Fqn fqn_) {
            // TODO: this is not implemented
        }

        public void viewChange(View new_view_) {}

        public void cacheStarted(TreeCache cache_) {}

        public void cacheStopped(TreeCache cache_) {}
    }

    @Override
    public Set<Object> keySet() {
        try {
            // Because every key is stored as a direct child of the root, the root's child names
            // form the key set.
            return _adaptee.getChildrenNames(Fqn.ROOT);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    // Not supported by this adapter.
    @Override
    public boolean containsValue(Object value_) {
        throw new UnsupportedOperationException();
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
