/*
 * Decides whether the Redis metadata cache may be used by combining three flags: an in-memory
 * AtomicBoolean, a "true"/"false" string key in Redis, and a single row in a relational table
 * reached through the metastore JDBC settings. The instance is a lazily built singleton whose
 * constructor loads or seeds that table row, so setConf must run before getInstance. disableJedis
 * clears the memory flag, writes false to the table and starts a background loop that writes false
 * to Redis. restoreJedis sets all three to true, and refreshState copies a true table value back
 * into memory. isRedisNormal requires both the memory flag and the Redis key to be true.
 */
package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.cache.redis.RedisCacheConstants;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hive.common.util.DBServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisException;

public class JedisStateManager {
    private static final Logger LOG = LoggerFactory.getLogger(JedisStateManager.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile JedisStateManager jedisStateManager;
    /**
     * Starts true, but the constructor always overwrites it with the value read from the table.
     */
    private static AtomicBoolean isJedisNormal = new AtomicBoolean(true);
    /**
     * A single worker thread, used together with isStarted so that at most one Redis retry loop is
     * queued at a time.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static volatile boolean isStarted = false;
    /**
     * Delay in milliseconds between passes of the Redis retry loop.
     */
    private static final long SET_JEDIS_STATUS_WAIT = 3000;
    private static Configuration configuration = null;
    private static final String REDIS_STATE_TBL = "REDIS_STATE_FLAG_TBL";
    private static final String REDIS_STATE_KEY = "is_jedis_normal";
    /**
     * Token that setState replaces with "true" or "false" inside UPDATE_TABLE_STATE.
     */
    private static final String REDIS_STATE_KEY_IS_NORMAL = "#{IS_NORMAL}";
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
        + REDIS_STATE_TBL
        + "(id_key int, "
        + REDIS_STATE_KEY
        + " varchar(20));";
    /**
     * Seeds the single row (id_key 0) with 'false'; setState reuses this text by replacing "false"
     * with the wanted value.
     */
    private static final String INIT_TABLE = "INSERT INTO "
        + REDIS_STATE_TBL
        + " VALUES(0, 'false');";
    private static final String UPDATE_TABLE_STATE = "UPDATE "
        + REDIS_STATE_TBL
        + " SET "
        + REDIS_STATE_KEY
        + "='"
        + REDIS_STATE_KEY_IS_NORMAL
        + "' WHERE id_key=0;";
    private static final String QUERY_TABLE_JEDISNORMAL = "SELECT " + REDIS_STATE_KEY + " FROM " + REDIS_STATE_TBL
        + " WHERE id_key=0 LIMIT 1;";

    /**
     * A null configuration is only logged here, but the constructor's createRDBConnection then
     * throws JedisException, so the instance stays unset.
     */
    public static JedisStateManager getInstance() {
        if (configuration == null) {
            LOG.error("JedisStateManager configuration is null, not be init");
        }
        if (jedisStateManager == null) {
            synchronized (JedisStateManager.class) {
                if (jedisStateManager == null) {
                    jedisStateManager = new JedisStateManager();
                }
            }
        }
        return jedisStateManager;
    }

    public static void setConf(Configuration configuration) {
        JedisStateManager.configuration = configuration;
    }

    /**
     * Every failure (null conf, null password, SQLException) is turned into JedisException, so
     * callers handle a single exception type.
     */
    private static Connection createRDBConnection() throws JedisException {
        if (null == configuration) {
            LOG.error("The input conf is null.");
            throw new JedisException("The input conf is null.");
        }
        String userName = MetastoreConf.getVar(configuration,
            MetastoreConf.ConfVars.CONNECTION_USER_NAME);
        String url = MetastoreConf.getVar(configuration,
            MetastoreConf.ConfVars.CONNECT_URL_KEY);
        String password = DBServiceUtils.getDBServicePasswd(configuration);
        if (null == password) {
            LOG.error("Failed to get dbservice password.");
            throw new JedisException("Failed to get dbservice password.");
        }
        Properties props = new Properties();
        props.setProperty("user", userName);
        props.setProperty("password", password);
        DBServiceUtils.setSaslProperties(props, configuration);

        try {
            return DriverManager.getConnection(url, props);
        } catch (SQLException e) {
            throw new JedisException("create rdb connection failed", e);
        }
    }

    /**
     * Reads the state row when the table exists in the PUBLIC schema, inserting a 'false' row if
     * the table is empty; otherwise creates and seeds the table. jedisStatus becomes true only
     * when an existing row holds "true" in any letter case; for example, a fresh database yields
     * false, and the cache stays off until restoreJedis or refreshState.
     */
    private JedisStateManager() {
        boolean jedisStatus = false;
        try (Connection connection = createRDBConnection();
             ResultSet tblResult = connection.getMetaData()
              .getTables(connection.getCatalog(), "PUBLIC", REDIS_STATE_TBL, new String[]{"TABLE"})) {
            if (tblResult.next()) {
                try (Statement statement = connection.createStatement();
                     ResultSet resSet = statement.executeQuery(QUERY_TABLE_JEDISNORMAL)) {
                    if (resSet.next()) {
                        jedisStatus = Boolean.parseBoolean(resSet.getString(REDIS_STATE_KEY));
                    } else {
                        statement.execute(INIT_TABLE);
                    }
                }
            } else {
                // create the table
                connection.setAutoCommit(false);
                try (Statement statement = connection.createStatement()) {
                    statement.execute(CREATE_TABLE);
                    statement.execute(INIT_TABLE);
                    connection.commit();
                }
            }
        } catch (SQLException e) {
            throw new JedisException("RDB query failed for judge jedis whether normal.", e);
        }
        LOG.info("Init MetaStore Jedis-status : {}", jedisStatus);
        isJedisNormal.set(jedisStatus);
    }

    /**
     * The memory flag is cleared first so that isRedisNormal refuses the cache at once; the table
     * write can throw JedisException, and in that case the Redis update is never started.
     */
    public void disableJedis() {
        setMSJedisUnable();
        setState(false);
        setRedisJedisNotAvailable();
    }

    /**
     * Restores in the reverse order: memory, then Redis, then the table.
     */
    public void restoreJedis() {
        isJedisNormal.set(true);
        setRedisState(true);
        setState(true);
    }

    public boolean isRedisNormal() {
        if (!isJedisNormal.get()) {
            LOG.warn("Redis status in memory is false, Redis cache can't be used!");
            return false;
        }
        try {
            if (isJedisAvailable()) {
                return true;
            } else {
                LOG.warn("Redis available key is false, Redis cache can't be used!");
                return false;
            }
        } catch (JedisException e) {
            LOG.error("Redis DOWN! " + e);
            disableJedis();
            return false;
        }
    }

    /**
     * A missing key or any value other than "true" reads as false; a Redis error disables the
     * cache and also returns false.
     */
    public boolean isJedisAvailable() {
        try {
            return this.getByJedisCluster(JedisClusterManager.getRedisCachePrefix() + RedisCacheConstants.PREFIX_REDIS_AVAILABLE);
        } catch (JedisException e) {
            LOG.error("Redis DOWN! " + e);
            disableJedis();
            return false;
        }
    }

    public void setRedisState(boolean isAvailable) {
        this.setByJedisCluster(JedisClusterManager.getRedisCachePrefix() + RedisCacheConstants.PREFIX_REDIS_AVAILABLE, isAvailable);
    }

    /**
     * Logs only on a true-to-false transition, so repeated disables stay quiet.
     */
    private void setMSJedisUnable() {
        if (isJedisNormal.get()) {
            isJedisNormal.set(false);
            LOG.warn("Set MetaStore Jedis-status: False.");
        }
    }

    private void setRedisJedisNotAvailable() {
        if (!canStart()) {
            return;
        }
        // Every 3 seconds the loop checks the key; once it reads false (or Redis fails) it
        // releases isStarted and exits, otherwise it writes false and verifies on the next pass.
        // Exceptions are logged and the loop keeps running.
        executorService.execute(() -> {
            while (true) {
                try {
                    Thread.sleep(SET_JEDIS_STATUS_WAIT);
                    if (!isJedisAvailable()) {
                        LOG.warn("Set Redis Jedis-status : False.");
                        isStarted = false;
                        break;
                    }
                    setRedisState(false);
                } catch (Exception e) {
                    LOG.error("Setting Redis Jedis-status...");
                }
            }
        });
    }

    /**
     * Synchronized so that table writes from this JVM do not interleave. The method inserts when
     * no row exists and updates only when the stored value differs; for example, a stored 'false'
     * with isNormal true runs UPDATE ... SET is_jedis_normal='true'.
     */
    private synchronized void setState(boolean isNormal) {
        try (Connection connection = createRDBConnection()) {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet queryResult = statement.executeQuery(QUERY_TABLE_JEDISNORMAL)) {
                    if (!queryResult.next()) {
                        String sql = INIT_TABLE.replace("false", String.valueOf(isNormal));
                        statement.execute(sql);
                        LOG.info("init Redis status in table {} to true", REDIS_STATE_TBL);
                    } else {
                        boolean needSet = isNormal != Boolean.parseBoolean(queryResult.getString(REDIS_STATE_KEY));
                        if (needSet) {
                            String sql = UPDATE_TABLE_STATE.replace(REDIS_STATE_KEY_IS_NORMAL, String.valueOf(isNormal));
                            statement.execute(sql);
                            LOG.info("change Redis status in table {} to {}", REDIS_STATE_TBL, isNormal);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new JedisException("RDB set Redis status failed.", e);
        }
    }

    /**
     * Only promotes the state from false to true: a missing row, a false value or a SQL failure
     * leaves memory and Redis untouched.
     */
    public void refreshState() {
        try (Connection connection = createRDBConnection()) {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet queryResult = statement.executeQuery(QUERY_TABLE_JEDISNORMAL)) {
                    // The early return requires both a row and a true value.
                    if (!(queryResult.next() && queryResult.getBoolean(REDIS_STATE_KEY))) {
                        LOG.info("Redis cache is still disable");
                        return;
                    }
                }
            }
        } catch (SQLException e) {
            LOG.info("do not need to refresh Redis state", e);
            return;
        }
        // state in the table is true
        isJedisNormal.compareAndSet(false, true);
        // Makes sure the Redis key is also true, so that isRedisNormal can succeed.
        if (!isJedisAvailable()) {
            setRedisState(true);
        }
        LOG.info("Redis cache state is true now");
    }

    /**
     * Returns true to exactly one caller; later callers get false until the retry loop resets
     * isStarted.
     */
    private boolean canStart() {
        boolean result = false;
        if (!isStarted) {
            synchronized (this) {
                if (!isStarted) {
                    isStarted = true;
                    result = true;
                }
            }
        }
        return result;
    }

    private void setByJedisCluster(String key, boolean value) {
        JedisClusterManager.getJedisCluster().set(key, String.valueOf(value));
    }

    private boolean getByJedisCluster(String key) {
        String result = JedisClusterManager.getJedisCluster().get(key);
        return Boolean.parseBoolean(result);
    }
}
