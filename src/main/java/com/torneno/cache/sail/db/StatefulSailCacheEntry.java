/*
 * JPA entity for one row of stateful_sail_cache. The key is the primary key, the serialized bytes
 * are stored as a LOB, and the write time is kept as epoch milliseconds.
 */
package com.torneno.cache.sail.db;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A serialized stateful SAIL cache entry, stored under its key with the time it was last written.
 */
@Entity
@Table(name = "stateful_sail_cache")
public class StatefulSailCacheEntry {

  @Id
  @Column(name = "cache_key")
  private String key;

  @Lob
  @Column(name = "serialized_entry")
  private byte[] serializedEntry;

  @Column(name = "updated_ts")
  private long updatedTsLong;

  /**
   * No-argument constructor for the persistence provider.
   */
  StatefulSailCacheEntry() {
  }

  /**
   * updatedTsLong stays 0 until setUpdatedTs is called.
   */
  public StatefulSailCacheEntry(String key, byte[] serializedEntry) {
    this.key = key;
    this.serializedEntry = serializedEntry;
  }

  public byte[] getSerializedEntry() {
    return serializedEntry;
  }

  /**
   * Keeps only getTime(), so a null timestamp throws NullPointerException.
   */
  public void setUpdatedTs(Timestamp updatedTs) {
    this.updatedTsLong = updatedTs.getTime();
  }
}
