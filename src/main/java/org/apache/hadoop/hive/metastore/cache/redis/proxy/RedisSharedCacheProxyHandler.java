/*
 * Wraps a RedisSharedCache in a dynamic IRedisSharedCache proxy. For each call, the handler looks
 * for a TryLock annotation on the matching RedisSharedCache method. If there is one, it builds a
 * lock key from the annotation value and the arguments, takes a Redis lock, then invokes the real
 * method. A failed invocation is retried after a fixed sleep; once the retry budget is spent,
 * Redis caching is switched off through JedisStateManager and the proxy returns null. Before a
 * locked call, the method is recorded in the cache's method map and its thread-local. Parameter
 * annotations are cached per Method in a static map that all handlers share.
 */
package org.apache.hadoop.hive.metastore.cache.redis.proxy;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.cache.redis.IRedisSharedCache;
import org.apache.hadoop.hive.metastore.cache.redis.RedisCacheConstants;
import org.apache.hadoop.hive.metastore.cache.redis.RedisSharedCache;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisClusterManager;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisStateManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisSharedCacheProxyHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RedisSharedCacheProxyHandler.class.getName());
    private RedisSharedCache redisSharedCache;
    /**
     * Maps each implementation Method to parameter index and that parameter's annotations; only
     * annotated indices appear. The map is static, so every handler instance reuses it.
     */
    private static final Map<Method, Map<Integer, List<Annotation>>> methodParameterAnnotationsCache = new ConcurrentHashMap<>();

    /**
     * Seconds between retries; the value is multiplied by 1000 before sleeping.
     */
    private long retryInterval;
    private int maxRetry;

    public RedisSharedCacheProxyHandler(RedisSharedCache redisSharedCache, Configuration conf) {
        this.redisSharedCache = redisSharedCache;
        // When the keys are absent from conf, the defaults are 10 retries spaced 3 seconds apart.
        this.maxRetry = conf.getInt(RedisCacheConstants.METASTORE_CONFIG_RETRIES, 10);
        this.retryInterval = conf.getLong(RedisCacheConstants.METASTORE_CONFIG_RETRY_INTERVAL, 3);
    }

    /**
     * Each call builds a new proxy, and every interface call on it is routed to this handler's
     * redisSharedCache.
     */
    public IRedisSharedCache getRedisSharedCache() {
        return (IRedisSharedCache) Proxy.newProxyInstance(
                RedisSharedCache.class.getClassLoader(),
                new Class[] {IRedisSharedCache.class},
                (proxy, method, args) -> {
                    // Worked out before locking; an empty key means the implementation method has
                    // no TryLock, so no lock is taken.
                    String lockKey = getLockKey(method, args);
                    boolean lockSuccess = false;
                    Object result = null;
                    try {
                        // The call goes ahead whether or not tryLock succeeds; lockSuccess only
                        // decides whether unlock runs in the finally block.
                        lockSuccess = lock(lockKey);
                        int count = 0;
                        while (true) {
                            try {
                                // Only reflection failures are retried, and
                                // InvocationTargetException wraps anything the target throws.
                                // Other exceptions from invoke, and an interrupt during the sleep,
                                // leave the loop but still release the lock.
                                result = method.invoke(redisSharedCache, args);
                                break;
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                LOG.error("invoke {} failed {}", method.getName(), count + 1, e);
                                count++;
                                // With the default maxRetry of 10, failures raise count from 1 to
                                // 11. The method therefore runs 11 times with 10 sleeps of 3000
                                // ms, then the cache is disabled and result stays null.
                                if (count > maxRetry) {
                                    disableRedisCache(method, args);
                                    break;
                                }
                                Thread.sleep(retryInterval * 1000);
                            }
                        }
                    } finally {
                        if (lockSuccess) {
                            unlock(lockKey);
                        }
                    }

                    return result;
                });
    }

    /**
     * Logs the arguments, then disables Jedis only if the state manager still reports Redis as
     * normal. Any exception here is logged and swallowed, so the proxy still returns.
     */
    private void disableRedisCache(Method method, Object[] args) {
        try {
            LOG.error("invoke {}({}) failed for {} times", method, StringUtils.joinWith(",", args), maxRetry);
            if (JedisStateManager.getInstance().isRedisNormal()) {
                JedisStateManager.getInstance().disableJedis();
                LOG.error("Redis DOWN!");
            } else {
                LOG.error("Redis cache already disabled!");
            }

        } catch (Exception exception) {
            LOG.error("disable Redis cache failed", exception);
        }
    }

    private void unlock(String lockKey) {
        if (StringUtils.isNotEmpty(lockKey)) {
            redisSharedCache.getJedisCacheLock().unlock(lockKey);
        }
    }

    /**
     * A non-empty key returns the cache lock's tryLock result; an empty key returns false, so
     * unlock is skipped as well.
     */
    private boolean lock(String lockKey) {
        if (StringUtils.isNotEmpty(lockKey)) {
            return redisSharedCache.getJedisCacheLock().tryLock(lockKey);
        }
        return false;
    }

    private String getLockKey(Method method, Object[] args) throws NoSuchMethodException {
        // The annotation is read from RedisSharedCache's public method with the same name and
        // parameter types, not from the interface method. If none matches, NoSuchMethodException
        // propagates to the caller.
        Method methodImpl = RedisSharedCache.class.getMethod(method.getName(), method.getParameterTypes());
        TryLock annotation = methodImpl.getAnnotation(TryLock.class);

        if (annotation != null) {
            // Runs only for TryLock methods, before the key is built and before the lock and the
            // invocation.
            addMethodToMethodMapAndContext(method, args);
            StringBuilder lockKey = new StringBuilder();
            switch (annotation.extraKeyType()) {
                case PARAM:
                    lockKey.append(JedisClusterManager.getRedisCachePrefix()).append(annotation.value());
                    // Each TryLockKey argument adds "-" and its string form, so a null adds
                    // "-null". Example: value "lock" with one annotated argument db1 gives the
                    // prefix + "lock-db1".
                    getALLParameterAnnotationsFromMethod(methodImpl).forEach((index, annotations) -> {
                        if (annotations.stream().anyMatch(argAnnotation -> (argAnnotation instanceof TryLockKey))) {
                            lockKey.append("-").append(args[index]);
                        }
                    });
                    break;
                case TABLE:
                    lockKey.append(JedisClusterManager.getRedisCachePrefix()).append(annotation.value());
                    getALLParameterAnnotationsFromMethod(methodImpl).forEach((index, annotations) -> {
                        if (annotations.stream().anyMatch(argAnnotation -> (argAnnotation instanceof TryLockKey))) {
                            // Annotated arguments that are not Table instances, including null,
                            // add nothing. A Table adds its normalized catalog, database and table
                            // names, separated by dashes.
                            if (args[index] instanceof Table) {
                                Table table = ((Table)args[index]);
                                lockKey.append("-")
                                        .append(org.apache.hadoop.hive.metastore.utils.StringUtils.normalizeIdentifier(table.getCatName()))
                                        .append("-")
                                        .append(org.apache.hadoop.hive.metastore.utils.StringUtils.normalizeIdentifier(table.getDbName()))
                                        .append("-")
                                        .append(org.apache.hadoop.hive.metastore.utils.StringUtils.normalizeIdentifier(table.getTableName()));
                            }
                        }
                    });
                    break;
                case NONE:
                default:
                    // NONE and any other type use only the prefix and value, so every call of that
                    // method shares one key.
                    lockKey.append(JedisClusterManager.getRedisCachePrefix()).append(annotation.value());
                    break;
            }
            return lockKey.toString();
        }
        return "";
    }

    private void addMethodToMethodMapAndContext(Method method, Object[] args) {
        Map<String, Method> methodMap = redisSharedCache.getMethodMap();
        // Keyed by the generic signature string; putIfAbsent keeps the first Method seen for each
        // signature.
        methodMap.putIfAbsent(method.toGenericString(), method);
        ThreadLocal<RedisSharedCache.MethodOperation> methodThreadLocal = redisSharedCache.getMethodThreadLocal();
        RedisSharedCache.MethodOperation methodOperation = new RedisSharedCache.MethodOperation(method, args);
        // Replaces any MethodOperation this thread already holds with the current method and
        // arguments.
        methodThreadLocal.set(methodOperation);
    }

    private Map<Integer, List<Annotation>> getALLParameterAnnotationsFromMethod(Method method) {
        // Built once per Method from getParameterAnnotations. Parameters without annotations are
        // left out, so a method with none maps to an empty map.
        if (!methodParameterAnnotationsCache.containsKey(method)) {
            Map<Integer, List<Annotation>> cacheMap = new HashMap<>();
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            int annotationsSize = parameterAnnotations.length;
            for (int i = 0; i < annotationsSize; i++) {
                if (parameterAnnotations[i] != null && parameterAnnotations[i].length > 0) {
                    cacheMap.put(i, Arrays.asList(parameterAnnotations[i]));
                }
            }
            methodParameterAnnotationsCache.put(method, cacheMap);
            return cacheMap;
        }

        return methodParameterAnnotationsCache.get(method);
    }
}
