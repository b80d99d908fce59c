/*
 * Stand-in for cache4j 0.4's SynchronizedCache, which no registry serves: own code written from
 * CacheProxy's calls. It honours timeToLive, idleTime (0 turns either off), maxSize, algorithm
 * (lru, lfu, fifo) and reference (strong, soft). maxMemorySize and type are kept but not enforced:
 * plain Java cannot measure an object's size.
 */
package net.sf.cache4j.impl;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SynchronizedCache {

    private static class Entry {
        Object value;
        SoftReference<Object> softValue;
        long putAt;
        long readAt;
        long lastUse;
        long reads;
    }

    private CacheConfigImpl config = null;
    // Kept in put order, so the first entry is the oldest.
    private final Map<Object, Entry> entries = new LinkedHashMap<Object, Entry>();
    private long uses = 0;

    public synchronized void setCacheConfig(CacheConfigImpl cacheConfig) {
        if (!"lru".equals(cacheConfig.algorithm) && !"lfu".equals(cacheConfig.algorithm)
                && !"fifo".equals(cacheConfig.algorithm)) {
            throw new IllegalArgumentException("Unknown algorithm: " + cacheConfig.algorithm);
        }
        if (!"strong".equals(cacheConfig.reference) && !"soft".equals(cacheConfig.reference)) {
            throw new IllegalArgumentException("Unknown reference: " + cacheConfig.reference);
        }
        config = cacheConfig;
    }

    public synchronized void put(Object objId, Object obj) {
        checkConfig();
        if (entries.remove(objId) == null && entries.size() >= config.maxSize) {
            evict();
        }
        Entry entry = new Entry();
        if ("soft".equals(config.reference)) {
            entry.softValue = new SoftReference<Object>(obj);
        } else {
            entry.value = obj;
        }
        entry.putAt = entry.readAt = System.currentTimeMillis();
        entry.lastUse = ++uses;
        entries.put(objId, entry);
    }

    public synchronized Object get(Object objId) {
        checkConfig();
        Entry entry = entries.get(objId);
        if (entry == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        Object obj = entry.softValue == null ? entry.value : entry.softValue.get();
        if ((entry.softValue != null && obj == null)
                || (config.timeToLive > 0 && now - entry.putAt > config.timeToLive)
                || (config.idleTime > 0 && now - entry.readAt > config.idleTime)) {
            entries.remove(objId);
            return null;
        }
        entry.readAt = now;
        entry.lastUse = ++uses;
        entry.reads++;
        return obj;
    }

    public synchronized void remove(Object objId) {
        checkConfig();
        entries.remove(objId);
    }

    public synchronized void clear() {
        entries.clear();
    }

    private void checkConfig() {
        if (config == null) {
            throw new IllegalStateException("The cache has no config");
        }
    }

    // Drops the entry with the lowest score; ties go to the first put, so under fifo, where all
    // score alike, the oldest goes.
    private void evict() {
        Object victim = null;
        long lowest = Long.MAX_VALUE;
        for (Map.Entry<Object, Entry> item : entries.entrySet()) {
            Entry entry = item.getValue();
            long score = "lru".equals(config.algorithm) ? entry.lastUse : "lfu".equals(config.algorithm) ? entry.reads : 0;
            if (score < lowest) {
                lowest = score;
                victim = item.getKey();
            }
        }
        entries.remove(victim);
    }
}
