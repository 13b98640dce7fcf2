/*
 * Checks JBossCacheAdapter built with no configuration and from the jboss-cache.xml resource:
 * basic map operations, the eviction that resource sets, and listener registration. Listeners must
 * hear a put and a remove while registered and nothing after removal, and removing one that was
 * never added must throw IllegalArgumentException.
 */
package com.torneno.cache.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.cache.CacheListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class JBossCacheAdapterTest {

  @Test
  public void storesReadsAndRemoves() throws Exception {
    JBossCacheAdapter cache = new JBossCacheAdapter();
    cache.put("a", "1");
    cache.put("b", "2");
    assertEquals("1", cache.get("a"));
    assertTrue(cache.containsKey("b"));
    assertEquals(2, cache.size());
    assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), cache.keySet());

    cache.remove("a");
    assertFalse(cache.containsKey("a"));
    assertNull(cache.get("a"));
    cache.clear();
    assertEquals(0, cache.size());
  }

  @Test
  public void configurationTakesEffect() throws Exception {
    // Loads the named configuration resource, whose eviction policy the test expects to keep two
    // nodes.
    JBossCacheAdapter cache = new JBossCacheAdapter("jboss-cache.xml");
    cache.put("a", "1");
    cache.put("b", "2");
    cache.put("c", "3");
    long put = System.currentTimeMillis();
    // Eviction is not expected at once, so the test polls for up to five seconds until the size
    // drops to 2; a, the oldest put, should be the one gone.
    while (cache.size() > 2 && System.currentTimeMillis() - put < 5000) {
      Thread.sleep(20);
    }
    assertEquals(2, cache.size()); // the configured LRU eviction keeps two nodes
    assertFalse(cache.containsKey("a"));
  }

  @Test
  public void listenerHearsPutsAndRemoves() throws Exception {
    JBossCacheAdapter cache = new JBossCacheAdapter();
    final List<String> heard = new ArrayList<String>();
    CacheListener listener = new CacheListener() {
      public void onPut(Object key) {
        heard.add("put " + key);
      }

      public void onEvict(Object key) {
        heard.add("evict " + key);
      }

      public void onRemove(Object key) {
        heard.add("remove " + key);
      }
    };
    cache.addListener(listener);
    cache.put("a", "1");
    cache.remove("a");
    // Checking with contains rather than an exact list leaves room for other events, such as an
    // evict, among those heard.
    assertTrue(heard.contains("put a"));
    assertTrue(heard.contains("remove a"));

    cache.removeListener(listener);
    heard.clear();
    // After removal this put must reach no callback.
    cache.put("b", "2");
    assertTrue(heard.isEmpty());
  }

  @Test(expected = IllegalArgumentException.class)
  public void removingAListenerNeverAddedIsRefused() throws Exception {
    new JBossCacheAdapter().removeListener(new CacheListener() {
      public void onPut(Object key) {
      }

      public void onEvict(Object key) {
      }

      public void onRemove(Object key) {
      }
    });
  }
}
