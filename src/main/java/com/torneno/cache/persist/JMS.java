/*
 * Holds the JMS plumbing for one JNDI destination. An InitialContext and a ConnectionFactory are
 * cached in static fields for the whole process, and each instance keeps its own Connection and
 * Destination. Callers build an instance with a local "java:comp/env/jms/" name, then ask for a
 * Session, which opens the connection lazily through the factory found in the context. The
 * destination is looked up on first use and can be fetched again through a fresh InitialContext.
 * close releases only the connection, so sessions handed out must be closed by their callers.
 */
package com.torneno.cache.persist;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.messaging.JmsConfiguration;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;

import org.apache.log4j.Logger;

final class JMS {

  private static final Logger LOG = Logger.getLogger(JMS.class);
  /**
   * Loaded once when the class initializes; getURL reads the naming provider URL from it.
   */
  private static final JmsConfiguration config = (JmsConfiguration) ConfigurationFactory.getConfiguration(JmsConfiguration.class);
  private static ConnectionFactory connectionFactory;
  private static InitialContext initialContext;

  private static final String CONNECTION_FACTORY_RESOURCE_REF = "java:comp/env/jms/InternalConnectionFactory";
  /**
   * Factory names already logged at error level, so a name that keeps failing is reported only
   * once.
   */
  private static Set rejectedFactory = new HashSet();

  /**
   * Guards the reset and reload of the shared InitialContext in getDestination.
   */
  private static final Object syncObject = new Object();

  private Connection connection;
  private String destinationName;
  private Destination destination;

  /**
   * Only local references are accepted; a null name fails with NullPointerException at startsWith.
   */
  JMS(String destinationName) {
    if (!destinationName.startsWith("java:comp/env/jms/")) {
      throw new IllegalArgumentException("Destination name must be a local JNDI reference and must adhere " +
        " to the naming conventions for JMS objects. " +
        "Destination name must start with \"java:comp/env/jms/\"");
    }
    this.destinationName = destinationName;
  }

  /**
   * Creates the connection on the first call and reuses it until close. Locking on the instance
   * keeps two threads from each creating a connection.
   */
  Connection getConnection() throws NamingException, JMSException {
    synchronized (this) {
      if (connection == null) {
        connection = getConnection(getConnectionFactory());
      }
    }
    return connection;
  }

  /**
   * Close failures are ignored and the field is cleared regardless, so the next getConnection
   * opens a new connection.
   */
  void close() {
    synchronized (this) {
      Connection connection = this.connection;
      if (connection != null) {
        try {
          connection.close();
        } catch (JMSException ignored) {
        }
      }
      this.connection = null;
    }
  }

  /**
   * Sessions are created non-transacted, and this overload uses AUTO_ACKNOWLEDGE.
   */
  Session getSession() throws NamingException, JMSException {
    return getSession(getConnection(), Session.AUTO_ACKNOWLEDGE);
  }

  Session getSession(int acknowledgementMode) throws NamingException, JMSException {
    return getSession(getConnection(), acknowledgementMode);
  }

  static ConnectionFactory getConnectionFactory() throws NamingException {
    return getConnectionFactory(getInitialContext());
  }

  /**
   * Builds a context only when none is cached. The provider URL property is set only when getURL
   * finds a non-blank value; otherwise the environment's defaults apply.
   */
  private static InitialContext getInitialContext() throws NamingException {
    InitialContext localInitialContext = initialContext;
    if (localInitialContext == null) {
      Properties props = new Properties();
      String url = getURL();
      if (url != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Core JMS java.naming.provider.url is " + url);
        }
        props.put("java.naming.provider.url", url);
      }
      localInitialContext = new InitialContext(props);
      initialContext = localInitialContext;
    }
    return localInitialContext;
  }

  static ConnectionFactory getConnectionFactory(Context context) throws NamingException {
    // Reuses the cached factory when present. Otherwise it looks one up under the fixed resource
    // reference and throws NamingException if that yields null. The result is logged at info and
    // stored back on every call.
    ConnectionFactory factory = connectionFactory;
    if (factory == null) {
      factory = getConnectionFactory(context, CONNECTION_FACTORY_RESOURCE_REF);
      if (factory == null) {
        throw new NamingException(
          "Could not retrieve a connection factory by the following name: " + CONNECTION_FACTORY_RESOURCE_REF);
      }
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Core JMS Connection Factory is " + factory);
    }
    connectionFactory = factory;
    return factory;
  }

  /**
   * Returns null instead of throwing for every lookup failure, and also for a null name. A missing
   * initial context or unavailable service is logged only at debug. Any other error, including a
   * bound object that is not a ConnectionFactory, is logged once per trimmed name.
   */
  static ConnectionFactory getConnectionFactory(Context context, String factory) throws NamingException {
    if (factory == null) {
      return null;
    }
    factory = factory.trim();
    try {
      try {
        return (ConnectionFactory) context.lookup(factory);
      } catch (NoInitialContextException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Core JMS ConnectionFactory rejected, due to NoInitialContextException, is " + factory, e);
        }
      } catch (ServiceUnavailableException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Core JMS ConnectionFactory rejected, due to ServiceUnavailableException, is " + factory, e);
        }
      } catch (Exception e) {
        if (!rejectedFactory.contains(factory)) {
          LOG.error("Core JMS ConnectionFactory rejected is " + factory, e);
          rejectedFactory.add(factory);
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Prefers the configured URL. A null or blank value falls back to a system property, and a blank
   * property becomes null, so callers get either a usable value or null. For example, config ""
   * with property "  " yields null.
   */
  private static String getURL() {
    String url = config.getURL();
    if (url == null || url.trim().length() == 0) {
      url = System.getProperty("appian.jms.naming.provider.url");
      if (url != null && url.trim().length() == 0) {
        url = null;
      }
    }

    return url;
  }

  static Connection getConnection(ConnectionFactory connectionFactory) throws NamingException, JMSException {
    return connectionFactory.createConnection();
  }

  static Session getSession(Connection connection, int acknowledgementMode) throws NamingException, JMSException {
    return connection.createSession(false, acknowledgementMode);
  }

  static JmsConfiguration getConfig(){
   return config;
  }

  
  /**
   * @param reload a boolean to determine if the destination should be reloaded
   * @return the cached Destination, or, if reload is true or none is cached yet, one looked up again
   *         through a fresh InitialContext.
   */
  Destination getDestination(boolean reload) throws NamingException {
    if (reload || destination == null) {
      /*
       * Drop the cached InitialContext so the lookup below uses a fresh one.
       */
      synchronized (syncObject) {
        // Clearing the static context affects every instance, so the next getInitialContext call
        // anywhere builds a new one.
        initialContext = null;

        // If the lookup throws, the previously cached destination stays in place, but the shared
        // context has already been replaced.
        destination = getDestination(getInitialContext(), destinationName);
      }
    }
    return destination;
  }

  /**
   *
   * @return the cached Destination, looking it up first if none is cached yet.
   */
  Destination getDestination() throws NamingException {
    return getDestination(false);
  }
  
  /**
   * Logs the attempt and its outcome at debug and rethrows lookup failures unchanged. A bound
   * object that is not a Destination fails with ClassCastException.
   */
  private Destination getDestination(InitialContext initialContext, String jndiName) throws NamingException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Attempt to obtain JMS Destination from JNDI: " + jndiName);
    }

    try {
      Destination destination = (Destination) initialContext.lookup(jndiName);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Attempt to obtain JMS Destination from JNDI: " + jndiName + " (succeeded): " + destination);
      }

      return destination;
    } catch (NamingException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Attempt to obtain JMS Destination from JNDI: " + jndiName + " (failed)", e);
      }
      throw e;
    }
  }

}
