/*
 * Tests the Spring cache integration. A context built from CacheSpringConfig and a Greeter bean
 * caches greet results under the single name argument and evicts them through forget. The first
 * test shows that the cached value also sits in the library's own CacheManager under the same
 * cache name. The second test covers the rules of the Spring Cache wrapper: type checks,
 * putIfAbsent keeping the first value, clear, and refusal of a null name.
 */
package com.torneno.cache.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.cache.CacheManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SpringCacheTest {

  public static class Greeter {
    /**
     * Counts real runs of greet; a cache hit skips the method body, so the count stays the same.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @Cacheable("spring-test-greetings")
    public String greet(String name) {
      calls.incrementAndGet();
      return "Hello " + name;
    }

    @CacheEvict("spring-test-greetings")
    public void forget(String name) {
    }

    public int calls() {
      return calls.get();
    }
  }

  private static AnnotationConfigApplicationContext context;

  @BeforeClass
  public static void startContext() {
    context = new AnnotationConfigApplicationContext(CacheSpringConfig.class, Greeter.class);
  }

  @AfterClass
  public static void closeContext() {
    context.close();
  }

  @Test
  public void cacheableMethodRunsOnceUntilEvictedAndItsValueIsInTheNamedCache() {
    Greeter greeter = context.getBean(Greeter.class);

    assertEquals("Hello Ann", greeter.greet("Ann"));
    assertEquals("Hello Ann", greeter.greet("Ann"));
    assertEquals(1, greeter.calls());
    // The key is the single argument "Ann", so the library's cache of the same name holds "Hello
    // Ann" under it.
    assertEquals("Hello Ann", CacheManager.getInstance().getCache("spring-test-greetings").get("Ann"));
    assertTrue(context.getBean(SpringCacheManager.class).getCacheNames().contains("spring-test-greetings"));

    greeter.forget("Ann");
    // After the eviction, the next call runs the method again, so the count goes from 1 to 2.
    assertEquals("Hello Ann", greeter.greet("Ann"));
    assertEquals(2, greeter.calls());
  }

  @Test
  public void springCacheRefusesWrongTypesAndNullNamesAndKeepsTheFirstValue() {
    SpringCacheManager cacheManager = context.getBean(SpringCacheManager.class);
    Cache cache = cacheManager.getCache("spring-test-rules");

    cache.put("count", 1);
    try {
      // Asking for a cached Integer as a String must throw IllegalStateException instead of
      // casting.
      cache.get("count", String.class);
      fail("a cached Integer was handed out as a String");
    } catch (IllegalStateException expected) {
    }

    // putIfAbsent returns null when it stores a value, and otherwise returns a wrapper holding the
    // existing value, which stays "one".
    assertNull(cache.putIfAbsent("first", "one"));
    assertEquals("one", cache.putIfAbsent("first", "two").get());
    assertEquals("one", cache.get("first", String.class));

    cache.clear();
    assertNull(cache.get("first"));

    try {
      cacheManager.getCache(null);
      fail("a null cache name was accepted");
    } catch (NullPointerException expected) {
    }
  }
}
