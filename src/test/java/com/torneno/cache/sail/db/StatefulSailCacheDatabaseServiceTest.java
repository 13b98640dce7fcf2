/*
 * Tests the sail cache database service against an in-memory H2 database. A Spring context wires
 * the data source, a Hibernate session factory that maps StatefulSailCacheEntry, a transaction
 * manager, and the service built over its Hibernate DAO. The context and database are static, so
 * all test methods share one database. Each test therefore uses its own keys.
 */
package com.torneno.cache.sail.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.torneno.rdbms.hb.DaoContext;

import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.H2Dialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

public class StatefulSailCacheDatabaseServiceTest {

  @Configuration
  @EnableTransactionManagement
  static class SailDatabaseConfig {

    @Bean
    public DataSource dataSource() {
      JdbcDataSource dataSource = new JdbcDataSource();
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, even with no open
      // connection; INIT runs the schema script from the classpath when a connection opens.
      dataSource.setURL("jdbc:h2:mem:sail;DB_CLOSE_DELAY=-1;"
        + "INIT=RUNSCRIPT FROM 'classpath:stateful_sail_cache.sql'");
      return dataSource;
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory() {
      LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
      // Inside a @Configuration class, Spring routes this call to the single dataSource bean
      // instead of building a second data source.
      factory.setDataSource(dataSource());
      factory.setAnnotatedClasses(StatefulSailCacheEntry.class);
      Properties properties = new Properties();
      properties.setProperty("hibernate.dialect", H2Dialect.class.getName());
      factory.setHibernateProperties(properties);
      return factory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
      return new HibernateTransactionManager(sessionFactory);
    }

    @Bean
    public StatefulSailCacheDatabaseService statefulSailCacheDatabaseService(SessionFactory sessionFactory) {
      DaoContext daoContext = new DaoContext(sessionFactory);
      return new StatefulSailCacheDatabaseServiceImpl(new StatefulSailCacheDaoHbImpl(daoContext));
    }
  }

  private static AnnotationConfigApplicationContext context;
  private static StatefulSailCacheDatabaseService service;

  @BeforeClass
  public static void startContext() {
    context = new AnnotationConfigApplicationContext(SailDatabaseConfig.class);
    service = context.getBean(StatefulSailCacheDatabaseService.class);
  }

  @AfterClass
  public static void closeContext() {
    context.close();
  }

  @Test
  public void putStoresTheBytesUnderTheKeyAndReplacesThemOnTheSecondPut() {
    service.put("session-1", new byte[] {1, 2, 3});
    assertArrayEquals(new byte[] {1, 2, 3}, service.get("session-1"));

    // A second put under the same key replaces the bytes instead of adding a row or failing.
    service.put("session-1", new byte[] {4, 5});
    assertArrayEquals(new byte[] {4, 5}, service.get("session-1"));

    // A key that was never stored yields null.
    assertNull(service.get("never-put"));
  }

  @Test
  public void removeAndRemoveAllDeleteTheEntries() {
    service.put("remove-1", new byte[] {1});
    service.put("remove-2", new byte[] {2});
    service.put("remove-3", new byte[] {3});

    service.remove("remove-1");
    // Removing a key that was never stored must not throw.
    service.remove("never-put");
    assertNull(service.get("remove-1"));
    assertArrayEquals(new byte[] {2}, service.get("remove-2"));

    service.removeAll();
    assertNull(service.get("remove-2"));
    assertNull(service.get("remove-3"));
  }

  @Test
  public void removeExpiredRemovesOnlyTheEntriesOlderThanTheAgeGiven() throws InterruptedException {
    // The sleep makes "old" about 200 ms old when removeExpired runs with 100. Only "old" exceeds
    // that age, so only it is removed.
    service.put("old", new byte[] {1});
    Thread.sleep(200);
    service.put("new", new byte[] {2});

    service.removeExpired(100);

    assertNull(service.get("old"));
    assertArrayEquals(new byte[] {2}, service.get("new"));
  }
}
