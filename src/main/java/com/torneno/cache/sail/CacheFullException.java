package com.torneno.cache.sail;

import java.io.IOException;

/**
 * Thrown when an element would take a cache past its size limit.
 */
public class CacheFullException extends IOException {
  private static final long serialVersionUID = 1L;
}
