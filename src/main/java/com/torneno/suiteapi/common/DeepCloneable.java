/*
 * Makes clone public on Cloneable types, without declaring CloneNotSupportedException.
 */
package com.torneno.suiteapi.common;

public interface DeepCloneable extends Cloneable {

  Object clone();
}
