/*
 * Keeps one instance per class in a ConcurrentHashMap. Concurrent first calls may each construct
 * an instance, but putIfAbsent keeps only the first, and every caller returns that one.
 */
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one shared instance of each configuration class, made with its no-argument constructor.
 */
public final class ConfigurationFactory {
  private static final ConcurrentMap<Class<?>, AbstractConfiguration> CONFIGURATIONS =
    new ConcurrentHashMap<Class<?>, AbstractConfiguration>();

  private ConfigurationFactory() {
  }

  public static AbstractConfiguration getConfiguration(Class<? extends AbstractConfiguration> type) {
    AbstractConfiguration configuration = CONFIGURATIONS.get(type);
    if (configuration == null) {
      try {
        // Any failure to construct the class, such as a missing no-argument constructor, an
        // abstract type or a throwing constructor, becomes an IllegalArgumentException.
        CONFIGURATIONS.putIfAbsent(type, type.newInstance());
      } catch (Exception e) {
        throw new IllegalArgumentException("Could not create configuration " + type.getName(), e);
      }
      // Re-reads the map, so a thread whose instance lost the race returns the stored one.
      configuration = CONFIGURATIONS.get(type);
    }
    return configuration;
  }
}
