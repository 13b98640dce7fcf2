/*
 * Checks JCSCacheAdapter configured from a stream, from a missing resource and through overridable
 * construct hooks. RecordingAdapter captures the configuration string that construct(String)
 * receives, and DefaultAdapter counts calls to the no-argument construct(); both record into
 * static fields that the assertions read. The tests cover map operations with statistics,
 * replacement of the ${cluster} placeholder, refusal of a missing resource and the fallback to
 * defaults.
 */
package com.torneno.cache.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.cache.CacheEntry;
import com.torneno.cache.CacheStatistics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class JCSCacheAdapterTest {
  /**
   * A default region holding up to 100 objects in JCS's LRU memory cache.
   */
  static final String CONFIGURATION = "jcs.default=\n"
    + "jcs.default.cacheattributes=org.apache.jcs.engine.CompositeCacheAttributes\n"
    + "jcs.default.cacheattributes.MaxObjects=100\n"
    + "jcs.default.cacheattributes.MemoryCacheName=org.apache.jcs.engine.memory.lru.LRUMemoryCache\n";

  private static String constructed;
  private static int defaultsConstructed;

  private static class RecordingAdapter extends JCSCacheAdapter {
    RecordingAdapter(String configuration) throws IOException {
      super(new ByteArrayInputStream(configuration.getBytes("UTF-8")));
    }

    @Override
    protected void construct(String configuration) throws IOException {
      constructed = configuration;
      super.construct(configuration);
    }
  }

  private static class DefaultAdapter extends JCSCacheAdapter {
    DefaultAdapter(String configuration) throws IOException {
      super(configuration);
    }

    DefaultAdapter(InputStream configuration) throws IOException {
      super(configuration);
    }

    @Override
    protected void construct() {
      defaultsConstructed++;
      // Serves CONFIGURATION through the Reader overload, so each fallback still yields a working
      // region.
      construct(new StringReader(CONFIGURATION));
    }
  }

  @Test
  public void storesReadsAndRemovesFromAStreamConfiguration() throws IOException {
    JCSCacheAdapter cache = new JCSCacheAdapter(new ByteArrayInputStream(CONFIGURATION.getBytes("UTF-8")));
    cache.put("a", "1");
    cache.put("b", "2");
    cache.put("c", "3");
    assertEquals("1", cache.get("a"));
    assertNull(cache.get("z"));
    assertNull(cache.getCacheEntry("z"));
    assertTrue(cache.containsKey("b"));
    assertEquals(3, cache.size());
    assertEquals(new HashSet<Object>(Arrays.asList("a", "b", "c")), cache.keySet());
    CacheEntry entry = cache.getCacheEntry("a");
    assertEquals("a", entry.getKey());
    assertEquals("1", entry.getValue());

    cache.remove("a");
    cache.remove(new Object[] { "b", "c" });
    assertFalse(cache.containsKey("a"));
    assertEquals(0, cache.size());
    cache.put("d", "4");
    cache.clear();
    assertTrue(cache.isEmpty());

    CacheStatistics statistics = cache.getCacheStatistics();
    // The counts add up if each get, getCacheEntry and containsKey counts once: hits for a, b and
    // a, misses for z, z and the removed a; the four puts give four updates.
    assertEquals(3, statistics.getCacheHits());
    assertEquals(3, statistics.getCacheMisses());
    assertEquals(4, statistics.getUpdateCount());
    assertEquals(100, statistics.getMaxObjects());
  }

  @Test
  public void clusterPlaceholderIsReplacedBySuiteCluster() throws IOException {
    new RecordingAdapter(CONFIGURATION + "# cluster ${cluster}\n");
    // The string reaching construct has ${cluster} replaced by the conf.suite.CLUSTER system
    // property.
    assertTrue(constructed.endsWith("# cluster " + System.getProperty("conf.suite.CLUSTER") + "\n"));
  }

  @Test(expected = IOException.class)
  public void missingResourceIsRefused() throws IOException {
    // A resource name that cannot be found must raise IOException.
    new JCSCacheAdapter("no-such-cache.ccf");
  }

  @Test
  public void defaultConstructionServesWithoutConfiguration() throws IOException {
    // An empty string and a null stream both fall back to construct(), which the counter confirms
    // ran twice.
    for (JCSCacheAdapter cache : new JCSCacheAdapter[] { new DefaultAdapter(""), new DefaultAdapter((InputStream) null) }) {
      cache.put("a", "1");
      assertEquals("1", cache.get("a"));
    }
    assertEquals(2, defaultsConstructed);
  }
}
