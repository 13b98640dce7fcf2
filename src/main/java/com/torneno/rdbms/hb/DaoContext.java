package com.torneno.rdbms.hb;

import org.hibernate.SessionFactory;

/**
 * Holds the Hibernate SessionFactory that the DAOs work through.
 */
public class DaoContext {

  private final SessionFactory sessionFactory;

  public DaoContext(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }
}
