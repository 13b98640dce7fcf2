/*
 * Stand-in for com.atlassian.util.concurrent.atomic.AtomicInteger (atlassian-util-concurrent), which no registry
 * here serves: the JDK's AtomicInteger does the work.
 */
package com.atlassian.util.concurrent.atomic;

public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {
  private static final long serialVersionUID = 1L;
}
