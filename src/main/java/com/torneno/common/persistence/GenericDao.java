/*
 * Basic persistence operations on one entity type keyed by a serializable ID.
 */
package com.torneno.common.persistence;

import java.io.Serializable;

public interface GenericDao<T, ID extends Serializable> {

  void createOrUpdate(T entity);

  T get(ID id);

  void delete(ID id);

  void deleteAll();
}
