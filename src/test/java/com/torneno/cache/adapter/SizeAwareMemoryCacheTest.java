/*
 * Tests a JCS memory cache that keeps a running byte count of what it holds. Each test builds a
 * JCSCacheAdapter from properties text held in memory, which names SizeAwareMemoryCache as the
 * memory cache. It then reaches that cache through the adapter's adaptee so it can read the byte
 * count after each step. The first test follows the count through put, replace, remove, a refused
 * oversized element and clear. The second checks that the count stays right after eviction by
 * MaxObjects and after threads update and remove at the same time.
 */
package com.torneno.cache.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.cache.sail.CacheFullException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.jcs.engine.CacheElement;
import org.junit.Test;

public class SizeAwareMemoryCacheTest {
  /**
   * MaxSizeBytes=2000 caps the total bytes and MaxObjects caps the number of elements; the second
   * test turns MaxObjects=100 into 3 by a text replace.
   */
  private static final String CONFIGURATION = "jcs.default=\n"
    + "jcs.default.cacheattributes=com.torneno.cache.adapter.SizeAwareMemoryCache$SizeAwareMemoryCacheAttributes\n"
    + "jcs.default.cacheattributes.MaxObjects=100\n"
    + "jcs.default.cacheattributes.MaxSizeBytes=2000\n"
    + "jcs.default.cacheattributes.MemoryCacheName=com.torneno.cache.adapter.SizeAwareMemoryCache\n";

  @Test
  public void countsBytesAndRefusesWhatWouldPassTheLimit() throws Exception {
    JCSCacheAdapter cache = new JCSCacheAdapter(new ByteArrayInputStream(CONFIGURATION.getBytes("UTF-8")));
    SizeAwareMemoryCache memory = (SizeAwareMemoryCache) cache.adaptee.getMemoryCache();

    cache.put("a", "1");
    int one = memory.getCurrentCacheSizeInBytes();
    assertTrue(one > 0);
    cache.put("b", "2");
    assertEquals(2 * one, memory.getCurrentCacheSizeInBytes());
    // Replacing "1" with a ten-character value must raise the count by the difference only: 2 *
    // one + 9, not 3 * one + 9, so the old element's size is taken off.
    cache.put("a", "1234567890");
    assertEquals(2 * one + 9, memory.getCurrentCacheSizeInBytes());
    cache.remove("a");
    assertEquals(one, memory.getCurrentCacheSizeInBytes());

    // A 2000-byte array reaches MaxSizeBytes by itself, so update must throw CacheFullException
    // and leave both the keys and the count unchanged.
    CacheElement big = new CacheElement(cache.adaptee.getCacheName(), "big", new byte[2000]);
    big.setElementAttributes(cache.adaptee.getElementAttributes());
    try {
      cache.adaptee.update(big);
      fail("element past MaxSizeBytes stored");
    } catch (CacheFullException expected) {
    }
    assertFalse(cache.containsKey("big"));
    assertEquals(one, memory.getCurrentCacheSizeInBytes());

    cache.clear();
    assertEquals(0, memory.getCurrentCacheSizeInBytes());
  }

  @Test
  public void evictionAndConcurrentUpdatesKeepTheCount() throws Exception {
    JCSCacheAdapter cache = new JCSCacheAdapter(new ByteArrayInputStream(
      CONFIGURATION.replace("MaxObjects=100", "MaxObjects=3").getBytes("UTF-8")));
    final SizeAwareMemoryCache memory = (SizeAwareMemoryCache) cache.adaptee.getMemoryCache();
    cache.put("a", "1");
    int one = memory.getCurrentCacheSizeInBytes();
    for (String key : new String[] { "b", "c", "d", "e" }) {
      cache.put(key, "1");
    }
    assertTrue(cache.containsKey("e")); // evicted elements no longer count towards MaxSizeBytes
    // With MaxObjects=3, putting five keys leaves getSize() elements, and the count must equal
    // that number times the size of one element, so evicted elements were subtracted.
    assertEquals(memory.getSize() * one, memory.getCurrentCacheSizeInBytes());

    cache.clear();
    final String name = cache.adaptee.getCacheName();
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      // Each thread alternates keys: for i=0 it stores k0 and removes k1, for i=1 it stores k1 and
      // removes k0. After the joins and the removal of both keys, the count must be 0, which shows
      // that each add and subtract stays paired under contention.
      threads[t] = new Thread() {
        public void run() {
          try {
            for (int i = 0; i < 5000; i++) {
              memory.update(new CacheElement(name, "k" + i % 2, "v"));
              memory.remove("k" + (i + 1) % 2);
            }
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      };
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    memory.remove("k0");
    memory.remove("k1");
    assertEquals(0, memory.getCurrentCacheSizeInBytes());
  }
}
