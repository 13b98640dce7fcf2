/*
 * Extends an LRU memory cache to keep a running byte total of its entries and to refuse any update
 * that would push that total past a configured limit. update sizes an element by serializing it
 * when its size is unset, checks the limit, then adds the size difference against any entry
 * already under the same key. remove, spoolLastElement and removeAll subtract from or reset the
 * total under the same lock. The limit is read through a cast to the nested attributes class, so
 * the cache attributes must be of that type.
 */
package com.torneno.cache.adapter;

import com.torneno.cache.sail.CacheFullException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.jcs.engine.CompositeCacheAttributes;
import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.apache.jcs.engine.memory.lru.LRUMemoryCache;

public class SizeAwareMemoryCache extends LRUMemoryCache {
  private static final long serialVersionUID = -6734973788731814456L;
  /**
   * Sum of the stored sizes of held entries, changed only by the synchronized overrides below.
   */
  private int currentMemoryCacheSizeInBytes = 0;

  private int getCachedElementSizeInBytes(Serializable key) throws IOException {
    // getQuiet looks the entry up without marking it accessed; an absent key counts as 0 bytes.
    ICacheElement existingElement = getQuiet(key);
    return existingElement != null ? existingElement.getElementAttributes().getSize() : 0;
  }

  private boolean isEntryCacheable(ICacheElement element) throws IOException {
    int cacheSizeLimit = ((SizeAwareMemoryCacheAttributes) getCacheAttributes()).getMaxSizeBytes();

    /*only invoked when cacheSizeLimit set*/
    if (cacheSizeLimit < 0) {
      return true;
    }

    // The entry already under this key is subtracted because update replaces it.
    ICacheElement existingEntry = get(element.getKey());
    int existingEntrySize = existingEntry != null ? existingEntry.getElementAttributes().getSize() : 0;


    // Example with limit 100, current total 90, old entry 30 and new entry 35: 90 - 30 + 35 = 95,
    // which is within 100, so the update is allowed.
    return getCurrentCacheSizeInBytes() - existingEntrySize +
      element.getElementAttributes().getSize() <= cacheSizeLimit;
  }

  /**
   * The size is the length of the Java-serialized element, attributes included, and it is stored
   * on the element so later removals subtract the same figure.
   */
  private void calculateEntrySize(ICacheElement ce) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bout);
    out.writeObject(ce);
    out.close();
    ce.getElementAttributes().setSize(bout.size());
  }

  /**
     *  retrieve element via getQuiet and refresh its last access time
     */
  public ICacheElement unsynchronizedGet(Serializable key) throws IOException
  {
    ICacheElement element = getQuiet(key);
    if (element != null) {
      element.getElementAttributes().setLastAccessTimeNow();
    }
    return element;
  }

  @Override
  public synchronized void update(ICacheElement ce) throws IOException {
    IElementAttributes atts = ce.getElementAttributes();
    // A size of zero or less is treated as unknown, while a positive preset size is used as given.
    if (atts.getSize() <= 0) {
      calculateEntrySize(ce);
    }

    if (!isEntryCacheable(ce)) {
      throw new CacheFullException();
    }

    // This must run before super.update, because afterwards the key maps to the new element and
    // the difference would come out as zero.
    int sizeAdjustment = ce.getElementAttributes().getSize() -
      getCachedElementSizeInBytes(ce.getKey()); //account for up to one cache hit

    super.update(ce);
    // The total is only adjusted after super.update returns, so an update that throws leaves it
    // unchanged.
    this.currentMemoryCacheSizeInBytes += sizeAdjustment;
  }

  @Override
  protected synchronized ICacheElement spoolLastElement() {
    ICacheElement spooled = super.spoolLastElement();
    if (spooled != null) {
      this.currentMemoryCacheSizeInBytes -= spooled.getElementAttributes().getSize();
    }
    return spooled;
  }

  @Override
  public synchronized void removeAll() throws IOException {
    super.removeAll();
    this.currentMemoryCacheSizeInBytes = 0;
  }

  @Override
  public synchronized boolean remove(Serializable key) throws IOException {
    // The size is read before removal, since afterwards the lookup would find nothing and yield 0.
    int entrySize = getCachedElementSizeInBytes(key);

    boolean removed = super.remove(key);
    if (removed) {
      this.currentMemoryCacheSizeInBytes -= entrySize;
    }

    return removed;
  }

  public int getCurrentCacheSizeInBytes() {
    return currentMemoryCacheSizeInBytes;
  }

  public static class SizeAwareMemoryCacheAttributes extends CompositeCacheAttributes {
    private static final long serialVersionUID = -8913213075200901578L;
    /**
     * 100 * 1024 * 1024 = 104857600 bytes.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE_BYTES = 100 * 1024 * 1024; // 100 MB

    private int maxSizeBytes = DEFAULT_MAX_CACHE_SIZE_BYTES;

    public int getMaxSizeBytes() {
      return maxSizeBytes;
    }

    public void setMaxSizeBytes(int maxSizeBytes) {
      this.maxSizeBytes = maxSizeBytes;
    }

    @Override
    public String toString() {
      StringBuilder dump = new StringBuilder();
      String str = super.toString();
      // The last character of the parent's text is replaced by the limit followed by a closing
      // bracket.
      dump.append(str.substring(0, str.length() - 1)).append(", maxSizeBytes = ").append(maxSizeBytes).append(" ]");

      return dump.toString();
    }
  }

}
