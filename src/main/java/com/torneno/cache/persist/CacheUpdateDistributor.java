/*
 * Single-method contract for sending a CacheUpdate on to its recipients.
 */
package com.torneno.cache.persist;

public interface CacheUpdateDistributor {
  void distributeUpdate(CacheUpdate update);
}
