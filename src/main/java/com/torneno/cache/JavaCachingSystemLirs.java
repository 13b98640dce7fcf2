/*
 * Adapts a ConcurrentLirsCache to the JCS MemoryCache interface, so a CompositeCache can use it as
 * its in-memory tier. initialize must run first. It records the hub, its name and its attributes,
 * creates the map from the max object count, the idle seconds and a fixed access wait, and can
 * schedule periodic shrinking. Lookups, writes, removals, iteration, group key scans and
 * statistics all delegate to that map. A single scheduled executor in a static field is shared by
 * every instance, while each instance keeps its own scheduled task. dispose cancels that task,
 * drops the map and marks the status disposed.
 */
package com.torneno.cache;

import com.atlassian.util.concurrent.atomic.AtomicInteger;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.jcs.engine.CacheConstants;
import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.apache.jcs.engine.control.CompositeCache;
import org.apache.jcs.engine.control.group.GroupAttrName;
import org.apache.jcs.engine.control.group.GroupId;
import org.apache.jcs.engine.memory.MemoryCache;
import org.apache.jcs.engine.stats.StatElement;
import org.apache.jcs.engine.stats.Stats;
import org.apache.jcs.engine.stats.behavior.IStats;
import org.apache.log4j.Logger;

/**
 * JCS memory cache backed by a ConcurrentLirsCache, using the LIRS replacement policy.
 */
public class JavaCachingSystemLirs implements MemoryCache
{
  private static final Logger LOG = Logger.getLogger(JavaCachingSystemLirs.class);
  /**
   * Shared by every instance. The first initialize that asks for a shrinker creates it lazily, and
   * this class never shuts it down.
   */
  private static ScheduledThreadPoolExecutor shrinkerDaemon;
  /**
   * This instance's periodic task on the shared executor. It stays null when the memory shrinker
   * is off.
   */
  private ScheduledFuture<?> shrinker;

  /**
   * Taken from the hub in initialize and replaceable through setCacheAttributes. getCacheName
   * reads the name from here, not from cacheName.
   */
  public ICompositeCacheAttributes cattr;

  /**
   * Created once, in the first initialize call, and set to null by dispose.
   */
  protected ConcurrentLirsCache<Serializable, Serializable> map;
  protected String cacheName;
  protected CompositeCache cache;

  /**
   * Stays ERROR until initialize finishes, so toString on an uninitialized instance shows
   * "(error)".
   */
  protected int status = CacheConstants.STATUS_ERROR;

  /** Unique identifier of this object for logging */
  private static AtomicInteger idCounter = new AtomicInteger();
  /**
   * Drawn from the shared counter, so the first instance in a class loader gets "1", the next "2",
   * and so on.
   */
  private String id = String.valueOf(idCounter.incrementAndGet());
  /**
   * 50 * 1000L is 50,000 nanoseconds, or 50 microseconds. It is passed to the map as its maximum
   * wait to access.
   */
  private static final long DEFAULT_MAX_WAIT_TO_ACCESS_NANOS = 50 * 1000L;

  /**
   * Synchronized on this instance only. The static executor check below is therefore not guarded
   * against other instances initializing at the same time.
   */
  public synchronized void initialize(CompositeCache hub)
  {
    cache = hub;
    cacheName = hub.getCacheName();
    cattr = hub.getCacheAttributes();
    boolean useMemoryShrinker = cattr.getUseMemoryShrinker();
    int maxEntries = cattr.getMaxObjects();
    long maxMemoryIdleTimeSeconds = cattr.getMaxMemoryIdleTimeSeconds();
    long maxWaitToAccessNanos = DEFAULT_MAX_WAIT_TO_ACCESS_NANOS;
    
    // A repeated initialize keeps the existing map and its contents. New max-object or idle-time
    // settings from the hub are then not applied to it.
    if (map == null) {    
     
      map = ConcurrentLirsCache.newInstance(cacheName, maxEntries, maxMemoryIdleTimeSeconds, maxWaitToAccessNanos);
    }

    // The attribute interval, in seconds, serves as both the initial delay and the period. For
    // example, 30 means the first shrink runs after 30 s and then every 30 s.
    if (useMemoryShrinker) {
      /**
       * create a shrinker daemon (or find a reference to an existing one) in
       * order to set up a thread that will call the shrink method.
       */
      if (shrinkerDaemon == null) {
        // One core thread, so shrinks for all caches sharing this executor run one after another
        // on a daemon, minimum-priority thread.
        shrinkerDaemon = new ScheduledThreadPoolExecutor(1, new JCSLIRSThreadFactory());
      }
      
      // add a runnable to the daemon
      shrinker = shrinkerDaemon.scheduleAtFixedRate(new Shrinker(this), cattr.getShrinkerIntervalSeconds(), cattr.getShrinkerIntervalSeconds(), TimeUnit.SECONDS);
    }

    // Set only after the map exists and any shrinker is scheduled.
    status = CacheConstants.STATUS_ALIVE;
  }
  
  /**
   * Runs on the shared executor thread through Shrinker. It also runs on the caller's thread when
   * invoked directly.
   */
  public void shrink()
  {
    map.shrink();
  }
  
  private static class Shrinker implements Runnable
  {
    private JavaCachingSystemLirs cache;

    public Shrinker(JavaCachingSystemLirs cache)
    {
      this.cache = cache;
    }

    public void run()
    {
      cache.shrink();
    }
  }
  
  /**
   * Reports success only when the map returned a non-null previous value for the key.
   */
  public boolean remove(Serializable key)
  {
    return map.remove(key) != null;
  }

  public ICacheElement get(Serializable key)
  {
    return map.getEntry(key);
  }

  public ICacheElement getQuiet(Serializable key)
  {
    // Answers the quiet lookup with peekEntry, where get uses getEntry.
    return map.peekEntry(key);
  }

  /**
   * Reads the size from the element attributes. With no attributes, or a size below 1 (for example
   * 0), the unweighted put is used; a size of 3 calls put(key, val, 3). Only the key and value
   * reach the map, not the element or its attributes.
   */
  public void update(ICacheElement entry)
  {
    IElementAttributes attributes = entry.getElementAttributes();
    
    int size = -1;
    
    if (attributes != null) {
      size = attributes.getSize();
    }
    
    if (size < 1)
      map.put(entry.getKey(), entry.getVal());
    else
      map.put(entry.getKey(), entry.getVal(), size);
  }

  public Object[] getKeyArray()
  {
    // Returns an array copy of the map's key set as it stands at the call.
    return map.keySet().toArray();
  }
  public void removeAll()
  {
    map.clear();
  }

  /**
   * Always sets the status and drops the map. It cancels this instance's task only while the
   * shared executor is still running, and it leaves the executor itself alive. cancel(false) lets
   * a shrink already in progress finish.
   */
  public void dispose()
  {
    status = CacheConstants.STATUS_DISPOSED;
    map = null;
    if (shrinkerDaemon != null) {
      if (shrinkerDaemon.isShutdown()) {
        LOG.info("Memory Cache dispose called.  Shrinker is shutdown.");
      } else if (shrinkerDaemon.isTerminated()) {
        LOG.info("Memory Cache dispose called.  Shrinker is terminated.");
      } else if (shrinkerDaemon.isTerminating()) {
        LOG.info("Memory Cache dispose called.  Shrinker is terminating.");
      } else {
        LOG.info("Memory Cache dispose called.  Cancelling this cache's shrinking if it is scheduled.");
        if (shrinker != null) shrinker.cancel(false);
      }
    } else {
      LOG.info("Memory Cache dispose called.");
    }
  }

  /**
   * Check to see if we have an active background thread that is doing perioidic
   * shinking.
   * 
   * @return false if there is no shrinker, or if it is shutdown.
   */
  public boolean hasActiveShrinkerDaemon()
  {
    // Reads the static field once, so the null check and the state checks below act on the same
    // executor reference.
    ScheduledThreadPoolExecutor shrinkerDaemon = JavaCachingSystemLirs.shrinkerDaemon;
    if (shrinkerDaemon == null)
      return false;
    
    return (!shrinkerDaemon.isShutdown()) && (!shrinkerDaemon.isTerminated()) && (!shrinkerDaemon.isTerminating());
  }

  /**
   * Builds five stat elements: size, hits, misses, hit ratio and ignored accesses. Each value is
   * read from the map at this moment and converted to a string.
   */
  public IStats getStatistics()
  {
    IStats stats = new Stats();
    stats.setTypeName("JavaCachingSystemLIRS");
    StatElement mapSize = new StatElement();
    mapSize.setName("Map Size");
    mapSize.setData(String.valueOf(map.size()));
    StatElement hits = new StatElement();
    hits.setName("Hit Count");
    hits.setData(String.valueOf(map.getHits()));
    StatElement misses = new StatElement();
    misses.setName("Miss Count");
    misses.setData(String.valueOf(map.getMisses()));
    StatElement hitRatio = new StatElement();
    hitRatio.setName("Hit Ratio");
    hitRatio.setData(String.valueOf(map.getHitRatio()));
    StatElement accessIgnored = new StatElement();
    accessIgnored.setName("Access Ignored");
    accessIgnored.setData(String.valueOf(map.getAccessIgnored()));
    
    stats.setStatElements(new StatElement[]{ mapSize, hits, misses, hitRatio, accessIgnored });
    
    return stats;
  }

  public int getSize()
  {
    return map.size();
  }

  public int getStatus()
  {
    return status;
  }

  public String getCacheName()
  {
    return cattr.getCacheName();
  }

  /**
   * Passes the element straight to the owning CompositeCache's spoolToDisk, which was stored by
   * initialize.
   */
  @SuppressWarnings("rawtypes")
  public void waterfal(ICacheElement ce) throws IOException
  {
    cache.spoolToDisk(ce);
  }

  @SuppressWarnings("rawtypes")
  public Iterator getIterator()
  {
    // Iterates the map's entries, so callers get Map.Entry pairs of key and value.
    return map.entrySet().iterator();
  }

  public ICompositeCacheAttributes getCacheAttributes()
  {
    return cattr;
  }

  public void setCacheAttributes(ICompositeCacheAttributes cattr)
  {
    this.cattr = cattr;
  }

  public CompositeCache getCompositeCache()
  {
    return cache;
  }

  /**
   * Gets a list of keys that belong to a group
   * 
   * @param groupName
   * @return keys
   */
  @SuppressWarnings("unchecked")
  public Set getGroupKeys(String groupName)
  {
    // The GroupId is built from the attribute cache name and the given group name. Every entry is
    // scanned, so the cost grows with the map size. Only GroupAttrName keys whose groupId matches
    // contribute their attrName.
    GroupId groupId = new GroupId(getCacheName(), groupName);

    HashSet keys = new HashSet();

    Set<Map.Entry<Serializable, Serializable>> entrySet = map.entrySet();

    for (Map.Entry<Serializable, Serializable> mapEntry : entrySet)
    {
      Serializable k = mapEntry.getKey();

      if (k instanceof GroupAttrName && ((GroupAttrName) k).groupId.equals(groupId))
      {
        keys.add(((GroupAttrName) k).attrName);
      }
    }

    return keys;
  }

  /**
   * Marks threads as daemons so the shrinker never keeps the JVM alive, and gives them minimum
   * priority so shrinking yields to request threads.
   */
  private static class JCSLIRSThreadFactory implements ThreadFactory
  {
    public Thread newThread(Runnable runner)
    {
      Thread t = new Thread(runner);
      t.setDaemon(true);
      t.setPriority(Thread.MIN_PRIORITY);
      return t;
    }
  }
  
  /**
   * Shrinks the underlying map by the given number of elements.
   * 
   * @param numberToFree
   * @return the amount freed by the map, capped at Integer.MAX_VALUE.
   * @throws IOException if the sub implementation throws one.
   */
  public int freeElements(int numberToFree) throws IOException
  {
    // The map reports the amount freed as a long. The next line clamps it, so 3,000,000,000
    // becomes 2,147,483,647 instead of wrapping negative.
    long memoryFreed = map.shrink(numberToFree);
    return (memoryFreed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) memoryFreed); 
  }

  @Override
  public String toString()
  {
      StringBuilder sb = new StringBuilder();
      sb.append("[JavaCachingSystemLIRS ").append(id).append(" (");
      // A status value other than these three appends nothing, which gives "()" in the output.
      switch (status)
      {
      case CacheConstants.STATUS_ALIVE:
        sb.append("alive");
        break;
      case CacheConstants.STATUS_DISPOSED:
          sb.append("disposed");
        break;
      case CacheConstants.STATUS_ERROR:
          sb.append("error");
        break;
      
      }
      sb.append(") ");
      // Reflects whether the static executor exists at all. It can show "(shrinker)" for an
      // instance that scheduled no task of its own.
      if (shrinkerDaemon != null) {
        sb.append("(shrinker)");
      }
      sb.append(": map=" + map);
      sb.append("]");

      return sb.toString();
  }

}
