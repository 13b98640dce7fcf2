/*
 * Checked exception with no message or cause of its own.
 */
package com.torneno.suiteapi.messaging;

public class InvalidJMSDestinationException extends Exception {
  private static final long serialVersionUID = 1L;
}
