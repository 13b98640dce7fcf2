/*
 * Publishes cache updates on the transient JMS topic. Each update is wrapped in a one-entry map
 * under the "cache/update" key, and that key is also the message type. When no JNDI naming
 * environment is available it sends nothing. Send failures are logged rather than thrown.
 */
package com.torneno.cache.persist;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Sends CacheUpdate objects via JMS to use server side implementations to update data.
 */
public class JmsCacheUpdateDistributor implements CacheUpdateDistributor {
  private static final Logger LOG = Logger.getLogger(JmsCacheUpdateDistributor.class);
  public static final String CACHE_UPDATE = "cache/update";

  @Override
  public void distributeUpdate(CacheUpdate update) {
    // in Java SE, do not attempt to propagate this since we can't anyway
    if (isJavaSe()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Running in Java SE, so not propagating: " + update);
      }
      return;
    }

    // The map value is the CacheUpdate object itself, so TransientTopic writes it as serialized
    // bytes when it is Serializable.
    final Map<String, CacheUpdate> map = new HashMap<String, CacheUpdate>();
    map.put(CACHE_UPDATE, update);

    try {
      TransientTopic.put(CACHE_UPDATE, map);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Successfully propagated: " + update.toString());
      }
    } catch (Exception e) {
      LOG.error("Could not propagate: " + update.toString(), e);
    }
  }

  @VisibleForTesting
  boolean isJavaSe() {
    // Treats failure to create or query a default InitialContext as running without a naming
    // service. A new context is built on each call.
    try {
      Context c = new InitialContext();
      c.getEnvironment();
      return false;
    } catch (NamingException e) {
      return true;
    }
  }

}
