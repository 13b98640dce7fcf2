/*
 * Reads conf.jms.URL from system properties captured at construction; returns null when it is
 * unset.
 */
package com.torneno.suiteapi.messaging;

import com.torneno.common.config.AbstractConfiguration;

public class JmsConfiguration extends AbstractConfiguration {

  public JmsConfiguration() {
    super("conf.jms");
  }

  public String getURL() {
    return getString("URL", null);
  }
}
