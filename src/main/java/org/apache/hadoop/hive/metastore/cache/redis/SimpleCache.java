/*
 * Wraps one fixed Redis key as a typed single-value cache, stored under the cluster cache prefix
 * plus the given key and serialized by CacheBeanUtils. On a Redis error, get and set mark Redis as
 * disabled through JedisStateManager instead of propagating the exception.
 */
package org.apache.hadoop.hive.metastore.cache.redis;

import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisClusterManager;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisStateManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisException;

public class SimpleCache<V> {

    private static final Logger LOG = LoggerFactory.getLogger(SimpleCache.class.getName());

    private String key;

    private V defaultValue;

    public SimpleCache(String key, V defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns defaultValue both when the key is absent and when Redis throws. Only a failure seen
     * while Redis is still marked normal disables it and logs.
     */
    public V get() {
        byte[] bytes = null;
        try {
            bytes = JedisClusterManager.getJedisCluster().get((JedisClusterManager.getRedisCachePrefix() + key).getBytes());
            if (bytes == null) {
                return defaultValue;
            }
            // The cast is unchecked, so a stored object of another type fails with
            // ClassCastException only where the caller uses it.
            return (V) CacheBeanUtils.bytes2Object(bytes);
        } catch (JedisException e) {
            if (JedisStateManager.getInstance().isRedisNormal()) {
                JedisStateManager.getInstance().disableJedis();
                LOG.error("Redis DOWN Suddenly! " + e);
            }
        }
        return defaultValue;
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell a failed write from a successful
     * one.
     */
    public void set(V value) {
        try {
            JedisClusterManager.getJedisCluster().set((JedisClusterManager.getRedisCachePrefix() + key).getBytes(),
                    CacheBeanUtils.object2Bytes(value));
        } catch (JedisException e) {
            if (JedisStateManager.getInstance().isRedisNormal()) {
                JedisStateManager.getInstance().disableJedis();
            }
            LOG.error("simpleCache set value error, key:" + JedisClusterManager.getRedisCachePrefix() + key, e);
        }
    }

    /**
     * Returns the number of keys deleted. Unlike get and set, it does not catch JedisException, so
     * Redis failures reach the caller.
     */
    public Long remove() {
        return JedisClusterManager.getJedisCluster().del(JedisClusterManager.getRedisCachePrefix() + key);
    }

}
