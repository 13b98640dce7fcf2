/*
 * Reads conf.suite.CLUSTER from system properties captured at construction, defaulting to
 * "default".
 */
package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;

public class SuiteConfiguration extends AbstractConfiguration {

  public SuiteConfiguration() {
    super("conf.suite");
  }

  public String getCluster() {
    return getString("CLUSTER", "default");
  }
}
