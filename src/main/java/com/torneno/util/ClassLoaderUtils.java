package com.torneno.util;

import java.io.InputStream;

public final class ClassLoaderUtils {

  private ClassLoaderUtils() {
  }

  /**
   * @return the resource's stream from the thread's context class loader, else from this class's own; null when
   *         there is none.
   */
  public static InputStream loadResourceFromClasspath(String resource) {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    InputStream is = context != null ? context.getResourceAsStream(resource) : null;
    return is != null ? is : ClassLoaderUtils.class.getClassLoader().getResourceAsStream(resource);
  }
}
