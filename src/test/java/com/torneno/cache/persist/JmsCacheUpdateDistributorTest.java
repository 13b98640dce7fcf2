/*
 * Tests how cache updates and maps are published as MapMessages on a JMS topic. Class setup looks
 * up a connection factory and a topic by JNDI, using the conf.jms.URL system property as the
 * provider URL. Each test opens its own consumer on that topic. The tests cover the configured
 * distributor sending a serialized CacheUpdate, no sending under Java SE, how TransientTopic.put
 * converts values and keys, the optional source and counter fields, and the refusal of bad input.
 */
package com.torneno.cache.persist;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JmsCacheUpdateDistributorTest {
  private static Context context;
  private static Connection connection;
  private static Session session;
  private static Topic topic;
  private MessageConsumer consumer;

  /**
   * The field is static because the update that runs is a deserialized copy, not the instance the
   * test built; volatile makes the write visible to the reading thread.
   */
  static class RecordingUpdate implements CacheUpdate {
    static volatile String applied;
    final String id;

    RecordingUpdate(String id) {
      this.id = id;
    }

    @Override
    public void localCacheUpdate() {
      applied = id;
    }
  }

  @BeforeClass
  public static void subscribe() throws Exception {
    Properties props = new Properties();
    props.put(Context.PROVIDER_URL, System.getProperty("conf.jms.URL"));
    context = new InitialContext(props);
    ConnectionFactory factory = (ConnectionFactory) context.lookup("java:comp/env/jms/InternalConnectionFactory");
    topic = (Topic) context.lookup("java:comp/env/jms/TransientTopic");
    connection = factory.createConnection();
    // JMS delivers nothing to consumers until the connection is started.
    connection.start();
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @AfterClass
  public static void close() throws Exception {
    if (connection != null) {
      connection.close();
    }
    // The vm:// broker stops once its last connection, the one TransientTopic holds, is closed.
    Field jms = TransientTopic.class.getDeclaredField("jms");
    jms.setAccessible(true);
    ((JMS) jms.get(null)).close();
    if (context != null) {
      context.close();
    }
  }

  @Before
  public void listen() throws Exception {
    // A topic consumer only receives messages published while it exists, so it is opened before
    // each test and closed after it.
    consumer = session.createConsumer(topic);
  }

  @After
  public void stopListening() throws Exception {
    consumer.close();
  }

  private MapMessage receive() throws Exception {
    // Waits up to five seconds; a null result means the wait timed out, and the assertion reports
    // that.
    MapMessage message = (MapMessage) consumer.receive(5000);
    assertNotNull("no message on the topic", message);
    return message;
  }

  private static Object deserialize(byte[] bytes) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    }
  }

  @Test
  public void distributedUpdateReachesTheTopicAndAppliesThere() throws Exception {
    // The default configuration must yield the JMS distributor for this test to reach the topic.
    CacheUpdateDistributor distributor = new CacheUpdateConfiguration().getCacheUpdateDistributor();
    assertTrue(distributor instanceof JmsCacheUpdateDistributor);
    RecordingUpdate.applied = null;

    distributor.distributeUpdate(new RecordingUpdate("u1"));

    MapMessage message = receive();
    assertEquals("cache/update", message.getString("topic/type"));
    ((CacheUpdate) deserialize(message.getBytes("cache/update"))).localCacheUpdate();
    assertEquals("u1", RecordingUpdate.applied);
  }

  @Test
  public void javaSeSendsNothing() throws Exception {
    // Overriding isJavaSe to return true makes distributeUpdate send nothing, which a 500 ms
    // receive that returns null confirms.
    new JmsCacheUpdateDistributor() {
      @Override
      boolean isJavaSe() {
        return true;
      }
    }.distributeUpdate(new RecordingUpdate("se"));

    assertNull(consumer.receive(500));
  }

  @Test
  public void putKeepsJmsTypesAndSendsOtherValuesAsBytes() throws Exception {
    Map<Object, Object> map = new HashMap<Object, Object>();
    // Each value is stored under its class's simple name, for example "Integer" or "Long", and
    // must come back with the same class. Non-JMS types, such as BigDecimal, arrive as serialized
    // bytes, byte[] arrives unchanged, and the non-string key 8 arrives as "8".
    Object[] typed = {1, 2L, 3.5d, 4.5f, (short) 5, (byte) 6, "s", true, 'c'};
    for (Object value : typed) {
      map.put(value.getClass().getSimpleName(), value);
    }
    map.put("bytes", new byte[] {1, 2});
    map.put("big", new BigDecimal("7.25"));
    map.put(8, "key as text");

    TransientTopic.put("types", map);

    MapMessage message = receive();
    assertEquals("types", message.getString("topic/type"));
    for (Object value : typed) {
      Object sent = message.getObject(value.getClass().getSimpleName());
      assertEquals(value.getClass(), sent.getClass());
      assertEquals(value, sent);
    }
    assertArrayEquals(new byte[] {1, 2}, (byte[]) message.getObject("bytes"));
    assertEquals(new BigDecimal("7.25"), deserialize(message.getBytes("big")));
    assertEquals("key as text", message.getString("8"));
    // Without the counter flag, no count entry is added.
    assertFalse(message.itemExists(TransientTopic.MAP_KEY_COUNT));
  }

  @Test
  public void includeCounterAddsSourceAndRisingCount() throws Exception {
    // The third argument true asks for source and count entries; a null map is accepted in this
    // form.
    TransientTopic.put("counted", null, true);
    TransientTopic.put("counted", null, true);

    MapMessage first = receive();
    MapMessage second = receive();
    assertNotNull(first.getString(TransientTopic.MAP_KEY_SOURCE));
    assertEquals(first.getString(TransientTopic.MAP_KEY_SOURCE), second.getString(TransientTopic.MAP_KEY_SOURCE));
    // Both messages carry the same source, and the second count must be greater than the first.
    assertTrue("count did not rise",
      second.getLong(TransientTopic.MAP_KEY_COUNT) > first.getLong(TransientTopic.MAP_KEY_COUNT));
  }

  @Test
  public void putRefusesNullKeyNullValueAndUnserializableValue() throws Exception {
    Map<String, Object> nullKey = new HashMap<String, Object>();
    // A null key must raise IllegalArgumentException, a null value NullPointerException, and a
    // value that can't be serialized IllegalArgumentException.
    nullKey.put(null, "v");
    try {
      TransientTopic.put("bad", nullKey);
      fail("null key accepted");
    } catch (IllegalArgumentException expected) {
    }
    try {
      TransientTopic.put("bad", Collections.singletonMap("k", null));
      fail("null value accepted");
    } catch (NullPointerException expected) {
    }
    try {
      TransientTopic.put("bad", Collections.singletonMap("k", new Object()));
      fail("unserializable value accepted");
    } catch (IllegalArgumentException expected) {
    }
    // None of the refused calls may publish a partial message.
    assertNull(consumer.receive(200));
  }
}
