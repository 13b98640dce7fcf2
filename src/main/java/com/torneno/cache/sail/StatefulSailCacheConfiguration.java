/*
 * Reads sail cache settings under the "conf.sail" prefix: serialization compression, context
 * expiry, cleanup interval and distribution, each with a fallback value.
 */
package com.torneno.cache.sail;

import com.torneno.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

public class StatefulSailCacheConfiguration extends AbstractConfiguration {
  public StatefulSailCacheConfiguration() {
    super("conf.sail", true);
  }

  public boolean isCompressedSerialization() {
    return getBoolean("internal.COMPRESS_SERIALIZED_CONTEXT", false);
  }

  public long getSailContextExpirationInMillis() {
    // Fallback is TimeUnit.HOURS.toMillis(12), which is 43,200,000 ms.
    return getDuration("internal.DB_CONTEXT_INACTIVE_TIMEOUT_INTERVAL", DateUtils.Duration.SECOND, TimeUnit.HOURS.toMillis(12));
  }

  public long getDatabaseContextCleanupIntervalInMillis() {
    // Fallback is one hour, 3,600,000 ms.
    return getDuration("internal.DB_CONTEXT_CLEANUP_INTERVAL", DateUtils.Duration.SECOND, TimeUnit.HOURS.toMillis(1));
  }

  public boolean isCacheDistributed() {
    // Fallback is true, unlike compression, which falls back to false.
    return getBoolean("internal.DISTRIBUTED", true);
  }
}
