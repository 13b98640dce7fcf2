package com.torneno.cache.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.cache.sail.CacheFullException;

import java.io.ByteArrayInputStream;

import org.apache.jcs.engine.CacheElement;
import org.junit.Test;

public class SizeAwareMemoryCacheTest {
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
    cache.put("a", "1234567890");
    assertEquals(2 * one + 9, memory.getCurrentCacheSizeInBytes());
    cache.remove("a");
    assertEquals(one, memory.getCurrentCacheSizeInBytes());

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
}
