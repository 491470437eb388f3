/*
 * Collects the string constants that name Redis keys, lock keys, replication checks and metastore
 * configuration entries for the Redis-backed cache. Most key names are built from NAMESPACE_HIVE,
 * so they share the "hive-" namespace. Callers such as SimpleCache put the cluster cache prefix
 * from JedisClusterManager in front of them. Constants ending in "-" are prefixes that take an
 * appended identifier.
 */
package org.apache.hadoop.hive.metastore.cache.redis;

/**
 * Holds only static constants and is declared final, so it cannot be subclassed.
 */
public final class RedisCacheConstants {

    public static final String NAMESPACE_HIVE = "hive-";
    /**
     * Lock keys nest inside the hive namespace as "hive-lock-". The catalog, database and table
     * lock keys below append to it, giving for example "hive-lock-table".
     */
    public static final String NAMESPACE_HIVE_REDIS_LOCK = NAMESPACE_HIVE + "lock-";
    public static final String PREFIX_REDIS_AVAILABLE = NAMESPACE_HIVE + "isRedisAvailable";
    public static final String CACHE_LOCK_CATALOG = NAMESPACE_HIVE_REDIS_LOCK + "catalog";
    public static final String CACHE_LOCK_DATABASE = NAMESPACE_HIVE_REDIS_LOCK + "database";
    public static final String CACHE_LOCK_TABLE = NAMESPACE_HIVE_REDIS_LOCK + "table";
    public static final String PREFIX_CACHE_PREWARM_REDIS_LOCK = NAMESPACE_HIVE + "prewarmRedisLock";
    /**
     * These flag keys carry no trailing dash, so each names one fixed key rather than a prefix.
     */
    public static final String PREFIX_CACHE_IS_CACHE_PREWARMED = NAMESPACE_HIVE + "isCachePrewarmed";
    public static final String PREFIX_CACHE_IS_CATALOG_CACHE_PREWARMED = NAMESPACE_HIVE + "isCatalogCachePrewarmed";
    public static final String PREFIX_CACHE_IS_DATABASE_CACHE_PREWARMED = NAMESPACE_HIVE + "isDatabaseCachePrewarmed";
    public static final String PREFIX_CACHE_IS_TABLE_CACHE_PREWARMED = NAMESPACE_HIVE + "isTableCachePrewarmed";
    public static final String PREFIX_CACHE_IS_CAN_PREWARM = NAMESPACE_HIVE + "isCanPrewarm";
    public static final String PREFIX_CACHE_BLACK_WHITE_LIST = NAMESPACE_HIVE + "blackWhiteList";

    /**
     * Per-object prefixes end with "-" so that an appended identifier stays separated, as in
     * "hive-tableCache-" followed by the identifier.
     */
    public static final String PREFIX_CACHE_CATALOGCACHE = NAMESPACE_HIVE + "catalogCache-";
    public static final String PREFIX_CACHE_DATABASECACHE = NAMESPACE_HIVE + "databaseCache-";
    public static final String PREFIX_CACHE_TABLECACHE = NAMESPACE_HIVE + "tableCache-";
    public static final String PREFIX_CACHE_SD_CACHE = NAMESPACE_HIVE + "sdCache-";
    public static final String PREFIX_CACHE_TABLE_COL_STATS_CACHE = NAMESPACE_HIVE + "tableColStatsCache-";
    public static final String PREFIX_CACHE_PARTITION_CACHE = NAMESPACE_HIVE + "partitionCache-";
    public static final String PREFIX_CACHE_PARTITION_COL_STATS_CACHE = NAMESPACE_HIVE + "partitionColStatsCache-";
    public static final String PREFIX_CACHE_AGGR_COL_STATS_CACHE = NAMESPACE_HIVE + "aggrColStatsCache-";
    /**
     * Spelled out literally rather than built from NAMESPACE_HIVE, yet it still begins with
     * "hive-". It has no trailing dash, so it names a single key.
     */
    public static final String PREFIX_CACHE_OPERATION_QUEUE ="hive-operation-queue";
    public static final String PREFIX_CACHE_CATALOGS_DELETED_DURING_PREWARM = NAMESPACE_HIVE + "catalogsDeletedDuringPrewarm-";
    public static final String PREFIX_CACHE_DATABASES_DELETED_DURING_PREWARM = NAMESPACE_HIVE + "databasesDeletedDuringPrewarm-";
    public static final String PREFIX_CACHE_TABLES_DELETED_DURING_PREWARM = NAMESPACE_HIVE + "tablesDeletedDuringPrewarm-";
    public static final String PREFIX_ERROR_ENTRY = NAMESPACE_HIVE + "errorEntry";
    /**
     * Unlike the keys above, these two names lack the "hive-" namespace.
     */
    public static final String PREFIX_ERROR_ENTRY_LEFT_TIME = "leftTime";
    public static final String PREFIX_ERROR_ENTRY_RECOVER_NUM = "recoverNum";

    /**
     * TableCacheMap requests this INFO section from each cluster node and skips any node whose
     * reply contains REDIS_ROLE_SLAVE, so partition scans run only on masters.
     */
    public static final String REDIS_INFO_REPLICATION = "replication";
    public static final String REDIS_ROLE_SLAVE = "role:slave";

    /**
     * Configuration keys from here on name metastore settings, not Redis keys, so they carry no
     * namespace.
     */
    public static final String METASTORE_CONFIG_PREWARM_CRON_KEY = "redis.cache.prewarm.cron";
    public static final String METASTORE_CONFIG_LOCAL_IP_KEY = "metastore.local.ip";
    public static final String METASTORE_SERVICE_GROUP = "HIVE_DEFAULT_GROUP";
    public static final String METASTORE_CONFIG_PREWARM_CLEAN_DELAY = "redis.cache.prewarm.clean.delay";
    public static final String METASTORE_CONFIG_RETRY_INTERVAL = "redis.cache.retry.interval";
    public static final String METASTORE_CONFIG_RETRIES = "redis.cache.reties";
    public static final String METASTORE_CONFIG_REDIS_BATCH_SIZE = "redis.cache.batch.size";
    public static final String METASTORE_CONFIG_REDIS_SCAN_POOL_SIZE = "redis.cache.scan.pool.size";
    public static final String METASTORE_CONFIG_RECOVER_LIMIT = "redis.cache.recover.limit";
    public static final String METASTORE_CONFIG_PREWARM_POOL_SIZE = "redis.cache.prewarm.pool.size";

}
