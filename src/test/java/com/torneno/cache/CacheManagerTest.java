/*
 * Checks the CacheManager's registry of named caches and the static Repository. The first test
 * expects the factory's caches to be found by name and to keep separate contents under the same
 * key. The second expects the Repository to hold a copy of a DeepCloneable taken at put time, to
 * report its keys and object limit, and to be registered with the manager.
 */
package com.torneno.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torneno.cache.persist.Repository;
import com.torneno.suiteapi.common.DeepCloneable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class CacheManagerTest {

  /**
   * A DeepCloneable whose clone copies count, so a read that still shows 0 after the caller sets 5
   * proves the Repository kept a copy.
   */
  @SuppressWarnings("serial")
  static class Counter implements DeepCloneable, Serializable {
    int count;

    public Object clone() {
      Counter copy = new Counter();
      copy.count = count;
      return copy;
    }
  }

  @Test
  public void factoryMakesSeparateNamedCachesThatTheManagerFinds() {
    CacheManager manager = CacheManager.getInstance();
    Cache one = manager.getCacheFactory().createCache("manager-one");
    Cache two = manager.getCacheFactory().createCache("manager-two");
    assertSame(one, manager.getCache("manager-one"));
    assertTrue(manager.getCacheNames().containsAll(Arrays.asList("manager-one", "manager-two")));
    assertNull(manager.getCache("never-made"));
    assertNotSame(one, two);

    one.put("k", "1");
    two.put("k", "2");
    assertEquals("1", one.get("k"));
    assertEquals("2", two.get("k"));
  }

  @Test
  public void repositoryStoresClonesOfDeepCloneables() {
    Repository.clear();
    Counter counter = new Counter();
    Repository.put("counter", counter);
    Repository.put("a", "1");
    Repository.put("b", "2");
    // Changing the caller's object after the put must not reach the stored copy.
    counter.count = 5;
    assertEquals(0, ((Counter) Repository.get("counter")).count);
    assertEquals("1", Repository.get("a"));
    assertTrue(Repository.containsKey("b"));
    assertEquals(new HashSet<Object>(Arrays.asList("counter", "a", "b")), Repository.keySet());
    // The Repository's object limit is expected to be 10000.
    assertEquals(10000, Repository.getMaxObjects());

    Repository.remove("a");
    Repository.removeLocal("b");
    assertFalse(Repository.containsKey("a"));
    assertEquals(Collections.singleton("counter"), Repository.keySet());
    Repository.clear();
    assertTrue(Repository.keySet().isEmpty());
    assertTrue(CacheManager.getInstance().getCacheNames().contains(Repository.REPOSITORY));
  }
}
