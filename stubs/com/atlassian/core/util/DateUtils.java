/*
 * Stand-in for com.atlassian.core.util.DateUtils (atlassian-core), which no registry here serves:
 * only the Duration unit that this library's configurations name.
 */
package com.atlassian.core.util;

public class DateUtils {

  public enum Duration {
    SECOND(1000L);

    private final long milliseconds;

    Duration(long milliseconds) {
      this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
      return milliseconds;
    }
  }
}
