/*
 * Stores cache entries as fields of a Redis hash whose name is the prefix, using the cluster
 * client from getJedisCluster(). Prefixes, keys and values cross the wire as bytes from
 * String.getBytes, which uses the platform default charset.
 */
package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapJedisClusterCacheHandler implements JedisCacheHandler, Serializable {
    private static final long serialVersionUID = 5813554111046564894L;
    private static final Logger LOG = LoggerFactory.getLogger(MapJedisClusterCacheHandler.class.getName());

    @Override
    public Set<String> getKeys(String prefix, String pattern) {
        // Returns every field name in the hash named by prefix.
        return getJedisCluster().hkeys(prefix);
    }

    @Override
    public byte[] get(String prefix, String key) {
        return getJedisCluster().hget(prefix.getBytes(), key.getBytes());
    }

    @Override
    public void set(String prefix, String key, byte[] value) {
        getJedisCluster().hset(prefix.getBytes(), key.getBytes(), value);
    }

    @Override
    public Long del(String prefix, String key) {
        return getJedisCluster().hdel(prefix, key);
    }

    @Override
    public Long del(String prefix, Set<String> keys) {
        // Returns 0 without a Redis call for null or empty input, because HDEL needs at least one
        // field.
        if (keys == null || keys.size() == 0) {
            return 0L;
        }
        return getJedisCluster().hdel(prefix, keys.toArray(new String[0]));
    }

    @Override
    public List<byte[]> mget(String prefix, Set<String> keys) {
        // Returns an empty, mutable list for null or empty input; otherwise the values follow the
        // set's iteration order, with null for each field that is not found.
        if (keys == null || keys.size() == 0) {
            return new ArrayList<>();
        }
        return getJedisCluster().hmget(prefix.getBytes(),
                keys.stream()
                .map(String::getBytes)
                .toArray(byte[][]::new));
    }
}
