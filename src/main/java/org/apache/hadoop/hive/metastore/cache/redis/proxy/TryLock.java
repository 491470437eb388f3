/*
 * Marks a RedisSharedCache method whose calls the proxy handler wraps in a Redis lock keyed by
 * value.
 */
package org.apache.hadoop.hive.metastore.cache.redis.proxy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TryLock {
    /**
     * 锁的前缀key
     */
    String value();

    /**
     * 取扩展的key方式
     */
    LockKeyType extraKeyType() default LockKeyType.NONE;
}
