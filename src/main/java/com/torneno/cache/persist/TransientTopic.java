/*
 * Turns a Map into a JMS MapMessage and publishes it to one fixed transient topic through a single
 * shared JMS helper. Each put opens a session and tags the message with its type. It can also add
 * this host's description and a per-process counter. Every entry is then copied with a typed
 * setter or as Java-serialized bytes. Finally it sends the message and closes the producer and the
 * session. If creating a producer fails, the destination is looked up again through a fresh
 * InitialContext and producer creation is tried once more.
 */
package com.torneno.cache.persist;

import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Just sends a MapMessage to a JMS destination, without any guarantees.
 */
public class TransientTopic {
  private static final Logger LOG = Logger.getLogger(TransientTopic.class);
  private static final String TRANSIENT_TOPIC_DESTINATION_NAME = "java:comp/env/jms/TransientTopic";
  private static final String MAP_KEY_TOPIC_TYPE = "topic/type";
  /**
   * Shared by all puts; its connection opens on first use and stays open, since nothing here calls
   * close.
   */
  private static JMS jms = new JMS(TRANSIENT_TOPIC_DESTINATION_NAME);
  public static final String MAP_KEY_SOURCE = "counter/source";
  public static final String MAP_KEY_COUNT = "counter/count";
  /**
   * Starts at 0, and incrementAndGet makes the first tagged message carry count 1.
   */
  private static final AtomicLong counter = new AtomicLong(0);
  private static String SOURCE = null;

  static {
    init();
  }

  private static void init() {
    // Generate source for incremental counter
    try {
      // InetAddress.toString gives "hostname/address" text. "unknown" is used when the local host
      // cannot be resolved.
      SOURCE = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) {
      LOG.error("Could not initialize source for TransientTopic", e);
      SOURCE = "unknown";
    }
  }

  public static void put(String type, Map map) throws NamingException, JMSException,
    InvalidJMSDestinationException, IOException {
    put(type, map, false);
  }

  public static void put(String type, Map map, boolean includeCounter) throws NamingException, JMSException,
    InvalidJMSDestinationException, IOException {
    Session session = jms.getSession();

    try {
      MapMessage mapMessage = session.createMapMessage();

      mapMessage.setString(MAP_KEY_TOPIC_TYPE, type);

      // Tag the message with this source and an incrementing counter
      if (includeCounter) {
        long count = counter.incrementAndGet();
        mapMessage.setString(MAP_KEY_SOURCE, SOURCE);
        mapMessage.setLong(MAP_KEY_COUNT, count);
      }

      if (map != null) {
        Set<Map.Entry<?, ?>> setOfEntries = map.entrySet();
        for (Map.Entry<?, ?> e : setOfEntries) {
          Object key = e.getKey();
          String keyString = null;
          // Entries are written after the type and counter fields, so a map key equal to one of
          // those names overwrites them. Non-string keys go through String.valueOf, so Integer 7
          // becomes "7"; null keys are rejected.
          if (key instanceof String) {
            keyString = (String) key;
          } else if (key == null) {
            throw new IllegalArgumentException("Cannot have null key in map put into TransientTopic");
          } else {
            keyString = String.valueOf(key);
          }
          Object value = e.getValue();
          boolean unset = false;

          // Number types other than the six boxed primitives, such as BigDecimal, fall through to
          // the serialization branch.
          if (value instanceof Number) {
            if (value instanceof Integer) {
              mapMessage.setInt(keyString, (Integer) value);
            } else if (value instanceof Double) {
              mapMessage.setDouble(keyString, (Double) value);
            } else if (value instanceof Long) {
              mapMessage.setLong(keyString, (Long) value);
            } else if (value instanceof Byte) {
              mapMessage.setByte(keyString, (Byte) value);
            } else if (value instanceof Short) {
              mapMessage.setShort(keyString, (Short) value);
            } else if (value instanceof Float) {
              mapMessage.setFloat(keyString, (Float) value);
            } else {
              unset = true;
            }
          } else if (value instanceof String) {
            mapMessage.setString(keyString, (String) value);
          } else if (value instanceof byte[]) {
            mapMessage.setBytes(keyString, (byte[]) value);
          } else if (value instanceof Boolean) {
            mapMessage.setBoolean(keyString, (Boolean) value);
          } else if (value instanceof Character) {
            mapMessage.setChar(keyString, (Character) value);
          } else {
            unset = true;
          }

          // Unhandled values that are Serializable or Externalizable go as serialized bytes. A
          // null value gets NullPointerException and any other type gets IllegalArgumentException.
          // Either exception happens before anything is sent, and the finally block still closes
          // the session.
          if (unset) {
            if (value instanceof Serializable || value instanceof Externalizable) {
              byte[] bytes = objectAsByteArray(value);

              mapMessage.setBytes(keyString, bytes);
            } else if (value == null) {
              throw new NullPointerException("Cannot put key of '" + keyString + "' with null value");
            } else {
              throw new IllegalArgumentException("Cannot put key of '" + keyString + "' with value of class '" +
                value.getClass() + "'");
            }
          }
        }
      }

      //
      // If the topic could not be obtained, carry on with a null topic; createProducer then fails
      // and is retried below after forcing a new InitialContext.
      //
      Destination topic = null;
      try {
        topic = jms.getDestination();
      } catch (Exception e) {
        // Only a NamingException aborts the send. Any other exception is logged and leaves topic
        // null.
        if (e instanceof NamingException) {
          throw (NamingException) e;
        }
        LOG.error("Unexpected exception obtaining topic", e);
      }

      //
      // Attempt to create a producer on the topic; on failure a second attempt is made below
      // after the InitialContext has been refreshed.
      //
      MessageProducer producer = null;
      try {
        // A JMSException is swallowed, so producer stays null and triggers the retry below.
        producer = session.createProducer(topic);
      } catch (JMSException e) {
        // retried below with a refreshed destination
      }

      // The second createProducer is not guarded. A JMSException from it reaches the caller after
      // the session is closed.
      if (producer == null) {
        // Refresh the initial context and look the destination up again
        try {
          topic = jms.getDestination(true);
        } catch (Exception e) {
          if (e instanceof NamingException) {
            throw (NamingException) e;
          }
          LOG.error("Unexpected exception obtaining topic", e);
        }
        // Second attempt to create the producer
        producer = session.createProducer(topic);
      }

      try {
        // The producer is closed even when send fails, and the send's exception then propagates.
        producer.send(mapMessage);
      } finally {
        producer.close();
      }

      // Sessions from JMS.getSession are non-transacted, so the commit runs only for a transacted
      // session.
      if (session.getTransacted()) {
        session.commit();
      }

    } finally {
      // Runs on every path, including the argument errors raised for bad map entries.
      if (session != null) {
        session.close();
      }
    }
  }

  /**
   * Uses standard Java serialization into a byte array. Closing the ObjectOutputStream flushes its
   * buffered data before the bytes are read.
   */
  private static byte[] objectAsByteArray(Object o) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bout);
    out.writeObject(o);
    out.close();
    bout.close();
    return bout.toByteArray();
  }
}
