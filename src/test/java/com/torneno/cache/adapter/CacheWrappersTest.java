/*
 * Checks two Cache wrappers: DisabledCache, which keeps nothing that is put, and UnmodifiableCache
 * over a JBossCacheAdapter, which passes reads to the backing cache and throws
 * UnsupportedOperationException on each write, including a write through its key set.
 */
package com.torneno.cache.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.cache.Cache;

import java.util.Collections;

import org.junit.Test;

public class CacheWrappersTest {

  @Test
  public void disabledCacheStoresNothing() {
    // Neither put nor putAll may leave a trace in reads, size or the key set.
    DisabledCache cache = new DisabledCache();
    cache.put("a", "1");
    cache.putAll(Collections.singletonMap("b", "2"));
    assertNull(cache.get("a"));
    assertFalse(cache.containsKey("b"));
    assertEquals(0, cache.size());
    assertTrue(cache.keySet().isEmpty());
  }

  @Test
  public void unmodifiableCacheReadsThroughAndRefusesEachWrite() throws Exception {
    JBossCacheAdapter backing = new JBossCacheAdapter();
    backing.put("a", "1");
    final Cache cache = new UnmodifiableCache(backing);
    assertEquals("1", cache.get("a"));
    assertTrue(cache.containsKey("a"));
    assertEquals(1, cache.size());
    assertEquals(Collections.singleton("a"), cache.keySet());

    // Each write runs on its own; any that returns instead of throwing fails the test.
    Runnable[] writes = {
      new Runnable() { public void run() { cache.put("b", "2"); } },
      new Runnable() { public void run() { cache.putAll(Collections.singletonMap("b", "2")); } },
      new Runnable() { public void run() { cache.remove("a"); } },
      new Runnable() { public void run() { cache.remove(new Object[] { "a" }); } },
      new Runnable() { public void run() { cache.removeLocal("a"); } },
      new Runnable() { public void run() { cache.clear(); } },
      new Runnable() { public void run() { cache.clearLocal(); } },
      new Runnable() { public void run() { cache.keySet().clear(); } },
    };
    for (Runnable write : writes) {
      try {
        write.run();
        fail("write accepted");
      } catch (UnsupportedOperationException expected) {
      }
    }
    // The refused writes left the backing cache as it was.
    assertEquals("1", backing.get("a"));
  }
}
