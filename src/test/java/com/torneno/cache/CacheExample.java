/*
 * Writes values into two named caches made by the CacheManager's factory and into the Repository,
 * reads them back and prints the statistics of every cache the manager has registered. Reading
 * "users" through manager.getCache shows that the factory's cache is the one the manager hands out
 * by that name.
 */
package com.torneno.cache;

import com.torneno.cache.persist.Repository;

/**
 * The library's start: two named caches made through the CacheManager, and the local Repository.
 */
public class CacheExample {

  public static void main(String[] args) {
    CacheManager manager = CacheManager.getInstance();
    Cache users = manager.getCacheFactory().createCache("users");
    Cache orders = manager.getCacheFactory().createCache("orders");

    users.put("alice", "Alice Smith");
    users.put("bob", "Bob Jones");
    orders.put("alice", "3 orders");
    Repository.put("greeting", "hello");

    System.out.println("users/alice = " + manager.getCache("users").get("alice"));
    // "carol" was never put, so this line shows what a miss returns.
    System.out.println("users/carol = " + users.get("carol"));
    System.out.println("orders/alice = " + orders.get("alice"));
    System.out.println("repository/greeting = " + Repository.get("greeting"));
    for (String name : manager.getCacheNames()) {
      CacheStatistics statistics = manager.getCache(name).getCacheStatistics();
      System.out.println(name + ": objects=" + statistics.getObjectCount() + " hits=" + statistics.getCacheHits()
        + " misses=" + statistics.getCacheMisses() + " max=" + statistics.getMaxObjects());
    }
  }
}
