/*
 * Stand-in for cache4j 0.4's CacheConfigImpl, which no registry serves: own code written from
 * CacheProxy's calls. It holds the values that SynchronizedCache works by.
 */
package net.sf.cache4j.impl;

public class CacheConfigImpl {

    final Object cacheId;
    final String cacheDesc;
    final long timeToLive;
    final long idleTime;
    final long maxMemorySize;
    final int maxSize;
    final String type;
    final String algorithm;
    final String reference;

    public CacheConfigImpl(Object cacheId, String cacheDesc, long timeToLive, long idleTime, long maxMemorySize,
            int maxSize, String type, String algorithm, String reference) {
        this.cacheId = cacheId;
        this.cacheDesc = cacheDesc;
        this.timeToLive = timeToLive;
        this.idleTime = idleTime;
        this.maxMemorySize = maxMemorySize;
        this.maxSize = maxSize;
        this.type = type;
        this.algorithm = algorithm;
        this.reference = reference;
    }
}
