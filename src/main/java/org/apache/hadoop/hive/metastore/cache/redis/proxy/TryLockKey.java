/*
 * Marks a parameter whose argument the proxy handler appends, after a dash, to the lock key.
 */
package org.apache.hadoop.hive.metastore.cache.redis.proxy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TryLockKey {

}
