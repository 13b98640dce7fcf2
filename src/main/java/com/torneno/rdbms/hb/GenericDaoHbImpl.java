/*
 * Every operation goes through getCurrentSession, so the caller's session context decides which
 * session does the work. delete loads the entity first and does nothing when it is absent.
 * deleteAll instead runs one bulk HQL statement on the entity name.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;

import org.hibernate.Session;

/**
 * GenericDao over the current Hibernate session of a DaoContext.
 */
public class GenericDaoHbImpl<T, ID extends Serializable> implements GenericDao<T, ID> {

  private final Class<T> persistentClass;
  private final DaoContext context;

  @SuppressWarnings("unchecked")
  public GenericDaoHbImpl(DaoContext context) {
    // Reads T from the generic superclass, so this works only in a subclass that fixes T, e.g.
    // class FooDao extends GenericDaoHbImpl<Foo, Long>. On a plain instance the superclass is
    // Object, and the cast fails.
    this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    this.context = context;
  }

  public GenericDaoHbImpl(Class<T> persistentClass, DaoContext context) {
    this.persistentClass = persistentClass;
    this.context = context;
  }

  protected Session getSession() {
    return context.getSessionFactory().getCurrentSession();
  }

  protected String getEntityName() {
    return persistentClass.getName();
  }

  @Override
  public void createOrUpdate(T entity) {
    getSession().saveOrUpdate(entity);
  }

  @Override
  public T get(ID id) {
    return getSession().get(persistentClass, id);
  }

  @Override
  public void delete(ID id) {
    T entity = get(id);
    if (entity != null) {
      getSession().delete(entity);
    }
  }

  @Override
  public void deleteAll() {
    // With persistentClass com.x.Foo, this runs "delete com.x.Foo", because the entity name is the
    // fully qualified class name.
    getSession().createQuery("delete " + getEntityName()).executeUpdate();
  }
}
