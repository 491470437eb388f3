/*
 * Reports whether a lock is still held, for the expiration watchdog.
 */
package org.apache.hadoop.hive.metastore.cache.redis.jedis;

/**
 * The state of a held lock; the lock that holds it implements it and hands it to the watchdog.
 */
public interface ExpirationEntry {
    boolean isStillLock();
}
