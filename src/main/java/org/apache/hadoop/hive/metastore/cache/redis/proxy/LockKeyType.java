/*
 * Chooses how the proxy handler extends a TryLock key.
 */
package org.apache.hadoop.hive.metastore.cache.redis.proxy;

public enum LockKeyType {
    /**
     * 从所有参数中取，所有加注解的参数拼接
     */
    PARAM,
    /**
     * 取加注解的Table参数的catalog名、库名、表名拼接
     */
    TABLE,
    NONE
}
