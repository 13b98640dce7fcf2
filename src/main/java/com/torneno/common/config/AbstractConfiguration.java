package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings read from the JVM system properties named {@code <name>.<key>}. A reloadable configuration reads them
 * at each call, any other once, when it is made.
 */
public abstract class AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(AbstractConfiguration.class);

  private final String name;
  private final Properties snapshot;

  public AbstractConfiguration(String name) {
    this(name, false);
  }

  public AbstractConfiguration(String name, boolean reloadable) {
    this.name = name;
    this.snapshot = reloadable ? null : (Properties) System.getProperties().clone();
  }

  protected String getString(String key, String defaultValue) {
    String property = name + "." + key;
    String value = snapshot != null ? snapshot.getProperty(property) : System.getProperty(property);
    return value != null ? value : defaultValue;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
  }

  /**
   * @return the setting, a number in unit, in milliseconds; else defaultMillis
   */
  public long getDuration(String key, DateUtils.Duration unit, long defaultMillis) {
    String value = getString(key, null);
    if (value == null) {
      return defaultMillis;
    }
    try {
      return Long.parseLong(value.trim()) * unit.getMilliseconds();
    } catch (NumberFormatException e) {
      LOG.warn("Setting " + name + "." + key + " is not a number: " + value);
      return defaultMillis;
    }
  }
}
