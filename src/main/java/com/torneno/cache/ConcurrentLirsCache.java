package com.torneno.cache;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.jcs.engine.CacheElement;
import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.log4j.Logger;

/**
 * A map bounded by the weight of its entries that evicts by LIRS (Jiang and Zhang, 2002). LIR entries are kept in
 * the recency stack S, whose bottom is always LIR; resident HIR entries wait in the queue Q and are evicted first;
 * evicted HIR entries that are still in S stay as non-resident entries, so that a key that comes back is promoted
 * to LIR. Look-ups go to a concurrent map; the LIRS structures are kept under one lock, and a read that cannot take
 * it within maxWaitToAccessNanos skips its reorder.
 */
public class ConcurrentLirsCache<K extends Serializable, V extends Serializable>
{
  private static final Logger LOG = Logger.getLogger(ConcurrentLirsCache.class);

  private final String cacheName;
  private final long maxWeight;
  private final long maxLirWeight;
  private final long maxIdleMillis;
  private final long maxWaitToAccessNanos;
  private final int maxNonResident;

  private final ConcurrentHashMap<K, Entry<K, V>> map = new ConcurrentHashMap<K, Entry<K, V>>();
  private final ReentrantLock lock = new ReentrantLock();

  /** Sentinels: the stack S, the queue Q of resident HIR entries and the queue of non-resident entries. */
  private final Entry<K, V> stack = new Entry<K, V>(null, null, 0);
  private final Entry<K, V> queue = new Entry<K, V>(null, null, 0);
  private final Entry<K, V> nonResident = new Entry<K, V>(null, null, 0);

  private long weight;
  private long lirWeight;
  private volatile int residentCount;
  private int nonResidentCount;

  private final AtomicLong hits = new AtomicLong();
  private final AtomicLong misses = new AtomicLong();
  private final AtomicLong accessIgnored = new AtomicLong();

  private static class Entry<K, V>
  {
    final K key;
    volatile V value;
    int weight;
    boolean lir;
    volatile long lastAccess = System.currentTimeMillis();
    Entry<K, V> stackPrev, stackNext, queuePrev, queueNext;

    Entry(K key, V value, int weight)
    {
      this.key = key;
      this.value = value;
      this.weight = weight;
      if (key == null) {
        stackPrev = stackNext = queuePrev = queueNext = this;
      }
    }
  }

  private ConcurrentLirsCache(String cacheName, int maxEntries, long maxMemoryIdleTimeSeconds, long maxWaitToAccessNanos)
  {
    this.cacheName = cacheName;
    this.maxWeight = Math.max(0, maxEntries);
    this.maxLirWeight = Math.max(0, maxWeight - Math.max(1, maxWeight / 100));
    this.maxIdleMillis = TimeUnit.SECONDS.toMillis(maxMemoryIdleTimeSeconds);
    this.maxWaitToAccessNanos = maxWaitToAccessNanos;
    this.maxNonResident = Math.max(1, maxEntries);
  }

  public static <K extends Serializable, V extends Serializable> ConcurrentLirsCache<K, V> newInstance(String cacheName,
    int maxEntries, long maxMemoryIdleTimeSeconds, long maxWaitToAccessNanos)
  {
    return new ConcurrentLirsCache<K, V>(cacheName, maxEntries, maxMemoryIdleTimeSeconds, maxWaitToAccessNanos);
  }

  public ICacheElement getEntry(K key)
  {
    Entry<K, V> e = map.get(key);
    V value = e == null ? null : e.value;
    if (value == null) {
      misses.incrementAndGet();
      return null;
    }
    hits.incrementAndGet();
    e.lastAccess = System.currentTimeMillis();
    boolean locked = false;
    try {
      locked = lock.tryLock(maxWaitToAccessNanos, TimeUnit.NANOSECONDS);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    if (locked) {
      try {
        if (e.value != null && map.get(key) == e) {
          access(e);
        }
      } finally {
        lock.unlock();
      }
    } else {
      accessIgnored.incrementAndGet();
    }
    return new CacheElement(cacheName, key, value);
  }

  public ICacheElement peekEntry(K key)
  {
    Entry<K, V> e = map.get(key);
    V value = e == null ? null : e.value;
    return value == null ? null : new CacheElement(cacheName, key, value);
  }

  public V put(K key, V value)
  {
    return put(key, value, 1);
  }

  public V put(K key, V value, int size)
  {
    lock.lock();
    try {
      Entry<K, V> e = map.get(key);
      V old = null;
      if (e == null) {
        e = new Entry<K, V>(key, value, size);
        map.put(key, e);
        residentCount++;
        weight += size;
      } else {
        old = e.value;
        if (old == null) {
          // a non-resident entry comes back: it becomes resident, and access promotes it
          unlinkQueue(e);
          nonResidentCount--;
          residentCount++;
          weight += size;
        } else {
          weight += size - e.weight;
          if (e.lir) {
            lirWeight += size - e.weight;
          }
        }
        e.weight = size;
        e.value = value;
        e.lastAccess = System.currentTimeMillis();
      }
      access(e);
      evict();
      return old;
    } finally {
      lock.unlock();
    }
  }

  public V remove(K key)
  {
    lock.lock();
    try {
      Entry<K, V> e = map.remove(key);
      if (e == null) {
        return null;
      }
      V value = e.value;
      drop(e);
      prune();
      return value;
    } finally {
      lock.unlock();
    }
  }

  public void clear()
  {
    lock.lock();
    try {
      map.clear();
      stack.stackPrev = stack.stackNext = stack;
      queue.queuePrev = queue.queueNext = queue;
      nonResident.queuePrev = nonResident.queueNext = nonResident;
      weight = lirWeight = 0;
      residentCount = nonResidentCount = 0;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Drops the entries that were not read or written for longer than the maximum idle time.
   */
  public void shrink()
  {
    if (maxIdleMillis <= 0) {
      return;
    }
    long oldest = System.currentTimeMillis() - maxIdleMillis;
    lock.lock();
    try {
      int dropped = 0;
      for (Iterator<Entry<K, V>> it = map.values().iterator(); it.hasNext();) {
        Entry<K, V> e = it.next();
        if (e.value != null && e.lastAccess < oldest) {
          it.remove();
          drop(e);
          dropped++;
        }
      }
      prune();
      if (LOG.isDebugEnabled()) {
        LOG.debug(cacheName + ": shrink dropped " + dropped + " idle entries");
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Evicts the given number of entries in LIRS order.
   *
   * @return the weight freed
   */
  public long shrink(int numberToFree)
  {
    lock.lock();
    try {
      long freed = 0;
      for (int i = 0; i < numberToFree && residentCount > 0; i++) {
        freed += evictOne();
      }
      return freed;
    } finally {
      lock.unlock();
    }
  }

  public int size()
  {
    return residentCount;
  }

  public Set<K> keySet()
  {
    Set<K> keys = new HashSet<K>();
    for (Entry<K, V> e : map.values()) {
      if (e.value != null) {
        keys.add(e.key);
      }
    }
    return keys;
  }

  public Set<Map.Entry<K, V>> entrySet()
  {
    Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
    for (Entry<K, V> e : map.values()) {
      V value = e.value;
      if (value != null) {
        entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(e.key, value));
      }
    }
    return entries;
  }

  public long getHits()
  {
    return hits.get();
  }

  public long getMisses()
  {
    return misses.get();
  }

  public long getAccessIgnored()
  {
    return accessIgnored.get();
  }

  public double getHitRatio()
  {
    long h = hits.get();
    long total = h + misses.get();
    return total == 0 ? 0 : (double) h / total;
  }

  /**
   * Moves a resident entry to the top of S. A HIR entry that was still in S, or that fits in the LIR weight, is
   * promoted to LIR; one that was not stays HIR and goes to the end of Q.
   */
  private void access(Entry<K, V> e)
  {
    if (e.lir) {
      unlinkStack(e);
      push(e);
      prune();
      return;
    }
    boolean inStack = e.stackNext != null;
    if (inStack) {
      unlinkStack(e);
    }
    push(e);
    unlinkQueue(e);
    if (inStack || lirWeight + e.weight <= maxLirWeight) {
      e.lir = true;
      lirWeight += e.weight;
      prune();
      while (lirWeight > maxLirWeight && stack.stackPrev != e) {
        Entry<K, V> bottom = stack.stackPrev;
        bottom.lir = false;
        lirWeight -= bottom.weight;
        unlinkStack(bottom);
        append(queue, bottom);
        prune();
      }
    } else {
      append(queue, e);
    }
  }

  /** Evicts until the weight fits. */
  private void evict()
  {
    while (weight > maxWeight && residentCount > 0) {
      evictOne();
    }
  }

  /**
   * Evicts the front of Q, first demoting the bottom of S when Q is empty. An evicted entry that is still in S
   * stays there as non-resident.
   *
   * @return the weight freed
   */
  private long evictOne()
  {
    Entry<K, V> e = queue.queueNext;
    if (e == queue) {
      prune();
      e = stack.stackPrev;
      e.lir = false;
      lirWeight -= e.weight;
      unlinkStack(e);
      prune();
    } else {
      unlinkQueue(e);
    }
    long freed = e.weight;
    weight -= freed;
    residentCount--;
    if (e.stackNext != null) {
      e.value = null;
      append(nonResident, e);
      if (++nonResidentCount > maxNonResident) {
        Entry<K, V> oldest = nonResident.queueNext;
        map.remove(oldest.key);
        drop(oldest);
      }
    } else {
      map.remove(e.key);
    }
    return freed;
  }

  /** Unlinks an entry that has left the map and takes it out of the counts. */
  private void drop(Entry<K, V> e)
  {
    if (e.stackNext != null) {
      unlinkStack(e);
    }
    unlinkQueue(e);
    if (e.value == null) {
      nonResidentCount--;
      return;
    }
    residentCount--;
    weight -= e.weight;
    if (e.lir) {
      lirWeight -= e.weight;
    }
  }

  /** Removes HIR entries from the bottom of S until it is LIR; non-resident ones leave the map. */
  private void prune()
  {
    Entry<K, V> bottom = stack.stackPrev;
    while (bottom != stack && !bottom.lir) {
      unlinkStack(bottom);
      if (bottom.value == null) {
        map.remove(bottom.key);
        drop(bottom);
      }
      bottom = stack.stackPrev;
    }
  }

  private void push(Entry<K, V> e)
  {
    e.stackPrev = stack;
    e.stackNext = stack.stackNext;
    stack.stackNext.stackPrev = e;
    stack.stackNext = e;
  }

  private static <K, V> void unlinkStack(Entry<K, V> e)
  {
    e.stackPrev.stackNext = e.stackNext;
    e.stackNext.stackPrev = e.stackPrev;
    e.stackPrev = e.stackNext = null;
  }

  private static <K, V> void append(Entry<K, V> head, Entry<K, V> e)
  {
    e.queueNext = head;
    e.queuePrev = head.queuePrev;
    head.queuePrev.queueNext = e;
    head.queuePrev = e;
  }

  private static <K, V> void unlinkQueue(Entry<K, V> e)
  {
    if (e.queueNext != null) {
      e.queuePrev.queueNext = e.queueNext;
      e.queueNext.queuePrev = e.queuePrev;
      e.queuePrev = e.queueNext = null;
    }
  }

  @Override
  public String toString()
  {
    return "ConcurrentLirsCache[" + cacheName + ": size=" + residentCount + ", weight=" + weight + "/" + maxWeight
      + ", lirWeight=" + lirWeight + ", nonResident=" + nonResidentCount + ", hits=" + hits + ", misses=" + misses
      + ", accessIgnored=" + accessIgnored + "]";
  }
}
