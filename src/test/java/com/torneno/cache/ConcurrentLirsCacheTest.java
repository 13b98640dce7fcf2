/*
 * Tests ConcurrentLirsCache directly and as the JavaCachingSystemLirs memory cache of JCS regions.
 * Direct puts weigh 1 each, so lirs(10, ...) allows 10 entries with an LIR weight of 9, that is 10
 * minus max(1, 10 / 100). The tests trace scan resistance, promotion of a returning non-resident
 * key, idle shrinking, hit counting, the background shrinker and group keys.
 */
package com.torneno.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.jcs.engine.CacheElement;
import org.apache.jcs.engine.CompositeCacheAttributes;
import org.apache.jcs.engine.ElementAttributes;
import org.apache.jcs.engine.control.CompositeCache;
import org.apache.jcs.engine.control.group.GroupAttrName;
import org.apache.jcs.engine.control.group.GroupId;
import org.junit.Test;

import com.torneno.cache.adapter.JCSCacheAdapter;

public class ConcurrentLirsCacheTest
{
  private static JCSCacheAdapter region(String attributes) throws Exception
  {
    String props = "jcs.default=\n"
      + "jcs.default.cacheattributes=org.apache.jcs.engine.CompositeCacheAttributes\n"
      + "jcs.default.cacheattributes.MemoryCacheName=com.torneno.cache.JavaCachingSystemLirs\n"
      + "jcs.default.elementattributes=org.apache.jcs.engine.ElementAttributes\n"
      + "jcs.default.elementattributes.IsEternal=true\n" + attributes;
    return new JCSCacheAdapter(new ByteArrayInputStream(props.getBytes("UTF-8")));
  }

  private static ConcurrentLirsCache<String, String> lirs(int maxEntries, long idleSeconds)
  {
    // Reads wait at most one millisecond for the lock before skipping their reorder.
    return ConcurrentLirsCache.newInstance("test", maxEntries, idleSeconds, 1000000L);
  }

  private static GroupAttrName key(String group, String attr)
  {
    return new GroupAttrName(new GroupId("groups", group), attr);
  }

  private static CacheElement element(String group, String attr, int size)
  {
    CacheElement e = new CacheElement("groups", key(group, attr), attr);
    ElementAttributes attributes = new ElementAttributes();
    attributes.setSize(size);
    e.setElementAttributes(attributes);
    return e;
  }

  @Test
  public void jcsRegionUsesLirs() throws Exception
  {
    JCSCacheAdapter cache = region("jcs.default.cacheattributes.MaxObjects=3\n");
    for (String k : new String[] { "a", "b", "c", "d" }) {
      cache.put(k, k.toUpperCase());
    }
    assertEquals(3, cache.size());
    assertEquals("A", cache.get("a")); // LIRS evicts the HIR "c", where LRU would evict "a"
    assertNull(cache.get("c"));
    cache.remove("b");
    assertNull(cache.get("b"));
    assertEquals(2, cache.size());
    assertEquals(1, cache.getCacheStatistics().getCacheHits());
    assertEquals(2, cache.getCacheStatistics().getCacheMisses());
  }

  @Test
  public void hotSetThatIsReadAgainSurvivesScan()
  {
    ConcurrentLirsCache<String, String> c = lirs(10, 0);
    // cold0 to cold8 fill the LIR weight of 9; cold9 enters Q as HIR.
    for (int i = 0; i < 10; i++) {
      c.put("cold" + i, "v");
    }
    for (int i = 0; i < 5; i++) {
      c.put("hot" + i, "v");
      // The put leaves the hot key HIR and evicts Q's front; the read finds it still in S,
      // promotes it and demotes the bottom cold LIR entry.
      assertNotNull(c.getEntry("hot" + i));
    }
    for (int i = 0; i < 100; i++) {
      // Scan keys are new, so each stays HIR and only displaces Q's front; no LIR entry is
      // demoted.
      c.put("scan" + i, "v");
    }
    for (int i = 0; i < 5; i++) {
      assertNotNull("hot" + i, c.peekEntry("hot" + i));
    }
    assertEquals(10, c.size());
  }

  @Test
  public void nonResidentKeyThatComesBackIsPromoted()
  {
    ConcurrentLirsCache<String, String> c = lirs(10, 0);
    for (int i = 0; i < 9; i++) {
      c.put("lir" + i, "v");
    }
    c.put("x", "v");
    // The LIR weight is full, so x and y are HIR; y's put takes the weight to 11 and evicts x, the
    // front of Q.
    c.put("y", "v"); // evicts the HIR "x", which stays in the stack as non-resident
    assertNull(c.peekEntry("x"));
    // The put makes x resident again, so the weight reaches 11 and the evict that follows takes y
    // from Q's front.
    c.put("x", "v"); // promoted to LIR; the bottom LIR "lir0" is demoted to HIR
    for (int i = 0; i < 20; i++) {
      // new0 evicts the demoted lir0, which has left S and so leaves the map; later new keys evict
      // each other.
      c.put("new" + i, "v");
    }
    assertNotNull(c.peekEntry("x"));
    assertNull(c.peekEntry("lir0"));
    assertNotNull(c.peekEntry("lir1"));
  }

  @Test
  public void shrinkDropsIdleEntries() throws Exception
  {
    ConcurrentLirsCache<String, String> c = lirs(10, 1);
    c.put("read", "v");
    for (int i = 0; i < 8; i++) {
      c.put("idle" + i, "v");
    }
    // Sleeping past the one-second limit ages the nine earlier keys; only hir and read get fresh
    // access times.
    Thread.sleep(1100);
    c.put("hir", "v"); // HIR, the LIR set is full
    assertNotNull(c.getEntry("read"));
    // Drops the eight idle keys, leaving read as the only LIR entry with weight 1; pruning also
    // takes the HIR hir off the bottom of S.
    c.shrink();
    assertNull(c.peekEntry("idle0"));
    assertEquals(2, c.size());
    // the LIR set has room again: "hir", read now, becomes LIR and outlives the new keys
    assertNotNull(c.getEntry("hir"));
    for (int i = 0; i < 10; i++) {
      // new0 to new6 fill the LIR weight back to 9; new7 to new9 are HIR and evict each other,
      // never touching read or hir.
      c.put("new" + i, "v");
    }
    assertNotNull(c.peekEntry("read"));
    assertNotNull(c.peekEntry("hir"));
  }

  @Test
  public void shrinkerKeepsRunning() throws Exception
  {
    JCSCacheAdapter cache = region("jcs.default.cacheattributes.MaxObjects=10\n"
      + "jcs.default.cacheattributes.UseMemoryShrinker=true\n"
      + "jcs.default.cacheattributes.ShrinkerIntervalSeconds=1\n"
      + "jcs.default.cacheattributes.MaxMemoryIdleTimeSeconds=1\n");
    CompositeCacheAttributes other = new CompositeCacheAttributes();
    other.setCacheName("other");
    other.setMemoryCacheName(JavaCachingSystemLirs.class.getName());
    other.setUseMemoryShrinker(true);
    new CompositeCache("other", other, new ElementAttributes()).getMemoryCache().dispose(); // stops only its own shrinking
    Thread.sleep(1200); // the first shrinker run has passed
    long put = System.currentTimeMillis();
    cache.put("k", "v");
    // Polls for up to five seconds; the shrinker should drop k only once it has been idle for the
    // one-second limit, hence the lower bound.
    while (cache.size() > 0 && System.currentTimeMillis() - put < 5000) {
      Thread.sleep(20);
    }
    long gone = System.currentTimeMillis() - put;
    assertEquals(0, cache.size());
    assertTrue("dropped after " + gone + " ms", gone >= 1000);
  }

  @Test
  public void freeElementsAndGroupKeys() throws Exception
  {
    CompositeCacheAttributes cattr = new CompositeCacheAttributes();
    cattr.setCacheName("groups");
    cattr.setMaxObjects(100);
    cattr.setMemoryCacheName(JavaCachingSystemLirs.class.getName());
    JavaCachingSystemLirs mem = (JavaCachingSystemLirs) new CompositeCache("groups", cattr, new ElementAttributes())
      .getMemoryCache();
    mem.update(element("g1", "a", 2));
    mem.update(element("g2", "x", 5));
    mem.update(element("g1", "b", 3));
    mem.update(element("g1", "c", 1));
    assertNotNull(mem.get(key("g1", "a")));
    assertEquals(new HashSet<Object>(Arrays.asList("a", "b", "c")), mem.getGroupKeys("g1"));
    assertEquals(new HashSet<Object>(Arrays.asList("x")), mem.getGroupKeys("g2"));
    assertEquals(5 + 3, mem.freeElements(2)); // the least recent LIR entries "x" and "b"
    assertEquals(2, mem.getSize());
    assertEquals(new HashSet<Object>(Arrays.asList("a", "c")), mem.getGroupKeys("g1"));
  }

  @Test
  public void countsHitsAndMisses()
  {
    ConcurrentLirsCache<String, String> c = lirs(2, 0);
    // With a limit of 2 the LIR weight is 1, so a alone is LIR and b and c are HIR.
    c.put("a", "1");
    assertEquals("1", c.getEntry("a").getVal());
    assertNull(c.getEntry("absent"));
    assertNotNull(c.peekEntry("a"));
    assertNull(c.peekEntry("absent"));
    c.put("b", "2");
    c.put("c", "3"); // "b" becomes non-resident
    // b is still in the map but has no value, which getEntry counts as a miss.
    assertNull(c.getEntry("b"));
    assertEquals(1, c.getHits());
    assertEquals(2, c.getMisses());
    assertEquals(1 / 3d, c.getHitRatio(), 1e-9);
  }
}
