/*
 * Checks StatefulSailCacheConfiguration's defaults and that it reads the conf.sail.internal system
 * properties afresh on each getter call, so a change takes effect on the instance already built.
 */
package com.torneno.cache.sail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class StatefulSailCacheConfigurationTest {
  private static final String[] KEYS = { "conf.sail.internal.COMPRESS_SERIALIZED_CONTEXT",
    "conf.sail.internal.DB_CONTEXT_INACTIVE_TIMEOUT_INTERVAL", "conf.sail.internal.DB_CONTEXT_CLEANUP_INTERVAL",
    "conf.sail.internal.DISTRIBUTED" };

  /**
   * The properties are cleared after each test so their values can't leak into other tests.
   */
  @After
  public void clearProperties() {
    for (String key : KEYS) {
      System.clearProperty(key);
    }
  }

  @Test
  public void readsDefaultsThenSystemPropertiesAtEachCall() {
    StatefulSailCacheConfiguration configuration = new StatefulSailCacheConfiguration();
    assertFalse(configuration.isCompressedSerialization());
    assertEquals(TimeUnit.HOURS.toMillis(12), configuration.getSailContextExpirationInMillis());
    assertEquals(TimeUnit.HOURS.toMillis(1), configuration.getDatabaseContextCleanupIntervalInMillis());
    assertTrue(configuration.isCacheDistributed());

    System.setProperty(KEYS[0], "true");
    // The two interval properties are given in seconds: 90 becomes 90000 ms and 30 becomes 30000
    // ms.
    System.setProperty(KEYS[1], "90");
    System.setProperty(KEYS[2], "30");
    System.setProperty(KEYS[3], "false");
    assertTrue(configuration.isCompressedSerialization());
    assertEquals(90000L, configuration.getSailContextExpirationInMillis());
    assertEquals(30000L, configuration.getDatabaseContextCleanupIntervalInMillis());
    assertFalse(configuration.isCacheDistributed());
  }
}
