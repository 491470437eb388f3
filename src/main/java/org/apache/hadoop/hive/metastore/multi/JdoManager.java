/*
 * Builds and holds JDO persistence managers for several metastore relational databases, each
 * identified by its connection-URL configuration key. The static initialize(Configuration) must
 * run first: it reads the URL, user and password settings of every database into per-key property
 * sets kept in static state. Each instance's initialize() then sets SSL system properties, lazily
 * creates one shared PersistenceManagerFactory per key (over a pooled data source when a provider
 * exists) and opens its own PersistenceManager per key. shutdown() closes one instance's managers,
 * while the static clear() closes the shared factories so the next initialize() rebuilds them.
 */
package org.apache.hadoop.hive.metastore.multi;

import com.codahale.metrics.MetricRegistry;
import com.jolbox.bonecp.BoneCPDataSource;
import com.jolbox.bonecp.Statistics;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.ObjectStore;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.metrics.Metrics;
import org.apache.hadoop.hive.metastore.metrics.MetricsConstants;
import org.apache.hadoop.hive.metastore.model.MDatabase;
import org.apache.hadoop.hive.metastore.model.MFieldSchema;
import org.apache.hadoop.hive.metastore.model.MOrder;
import org.apache.hadoop.hive.metastore.model.MPartition;
import org.apache.hadoop.hive.metastore.model.MSerDeInfo;
import org.apache.hadoop.hive.metastore.model.MStorageDescriptor;
import org.apache.hadoop.hive.metastore.model.MTable;
import org.apache.hadoop.hive.metastore.model.MType;
import org.apache.hadoop.hive.metastore.multi.datasource.IDataSourceProvider;
import org.apache.hadoop.hive.metastore.multi.datasource.MultiDataSourceProviderFactory;
import org.apache.hive.common.util.DBServiceUtils;
import org.apache.hive.common.util.EncryptDecryptUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库实例管理类
 */
public class JdoManager {
  private static final Logger LOG = LoggerFactory.getLogger(JdoManager.class);

  /**
   * Shared by all instances: one factory per URL key, null or empty until initPMF builds it and
   * again after clear().
   */
  private static Map<String, PersistenceManagerFactory> pmfs = null;
  /**
   * Per-URL-key JDO properties, built once by initDataSourceProps and keyed the same way as pmfs
   * and allPms.
   */
  private static Map<String, Properties> props = null;
  private static Configuration conf;
  /**
   * Once true, later calls to initialize(Configuration) return at once, so a different
   * configuration passed later is ignored.
   */
  private static boolean initialized = false;
  //主元数据库地址
  private static final String masterRdbKey = MetastoreConf.ConfVars.CONNECT_URL_KEY.getVarname();
  //建立的所有持久化链接map对象
  private Map<String, PersistenceManager> allPms = new HashMap<>();
  /**
   * Pooled data sources by URL key, filled only when a data source provider creates them;
   * otherwise it stays empty and recordBonecpMetrics does nothing.
   */
  private static Map<String, DataSource> allBoneCp = new HashMap<>();

  /**
   * Keys are lowercase so they match the lowercased tokens of the pin-object-types setting.
   */
  private static final Map<String, Class<?>> PINCLASSMAP;

  static {
    Map<String, Class<?>> map = new HashMap<>();
    map.put("table", MTable.class);
    map.put("storagedescriptor", MStorageDescriptor.class);
    map.put("serdeinfo", MSerDeInfo.class);
    map.put("partition", MPartition.class);
    map.put("database", MDatabase.class);
    map.put("type", MType.class);
    map.put("fieldschema", MFieldSchema.class);
    map.put("order", MOrder.class);
    PINCLASSMAP = Collections.unmodifiableMap(map);
  }

  /**
   * Must run before any other member is used, since the static conf and props it sets are read by
   * all the others.
   */
  public static void initialize(Configuration configuration) {
    if (initialized) {
      return;
    }
    conf = configuration;
    initDataSourceProps();
    initialized = true;
  }

  private static boolean isPmfsEmpty() {
    if (pmfs == null || pmfs.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Synchronized so instances initializing at the same time build the shared factories only once;
   * an already built, non-empty map is left untouched.
   */
  private static synchronized void initPMF() {
    if (isPmfsEmpty()) {
      LOG.info("Init PMFs");
      IDataSourceProvider dsp = MultiDataSourceProviderFactory.getDataSourceProvider(conf);
      if (dsp == null) {
        pmfs = getPersistenceManagerFactory(null);
        return;
      }
      try {
        Map<String, DataSource> ds = dsp.create(conf);
        allBoneCp = ds;
        LOG.info("Using connection pool datasource " + ds);
        pmfs = getPersistenceManagerFactory(ds);
      } catch (Exception e) {
        // On failure the factories are built from the plain JDO connection properties, without a
        // pool.
        LOG.warn("Could not create PersistenceManagerFactory using connection pool properties, will fall back", e);
        pmfs = getPersistenceManagerFactory(null);
      }
    }
  }

  /**
   * 获取PersistenceManagerFactory，一般一个数据源只创建一个
   * @param ds 数据源字典
   * @return 字典对象
   */
  private static Map<String, PersistenceManagerFactory> getPersistenceManagerFactory(Map<String, DataSource> ds) {
    // Returns null when initialize(Configuration) has not run, as props is then still null.
    if (props == null) {
      return null;
    }
    //一般一个应用对应一个数据源一个静态PersistenceManagerFactory对象
    Map<String, PersistenceManagerFactory> res = new HashMap<>();
    for (Map.Entry<String, Properties> entry : props.entrySet()) {
      if (ds != null) {
        Map<Object, Object> dsProperties = new HashMap<>();
        // Each key's Properties object is changed in place to name its own pool as the connection
        // factory, so the change also stays in props.
        dsProperties.put("datanucleus.ConnectionFactory", ds.get(entry.getKey()));
        dsProperties.put("javax.jdo.PersistenceManagerFactoryClass",
            "org.datanucleus.api.jdo.JDOPersistenceManagerFactory");
        entry.getValue().putAll(dsProperties);
      }
      // 创建持久管理器工厂获取持久管理器的实例
      PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(entry.getValue());
      // Pinning is applied to each new factory before it is handed out.
      cachePinObjTypes(pmf);
      res.put(entry.getKey(),pmf);
    }
    return res;
  }

  /**
   * 把指定的对象类类型缓存到JVM内存
   * @param pmf PersistenceManagerFactory
   */
  private static void cachePinObjTypes(PersistenceManagerFactory pmf) {
    DataStoreCache dsc = pmf.getDataStoreCache();
    if (dsc != null) {
      String objTypes = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CACHE_PINOBJTYPES);
      LOG.info("Setting MetaStore object pin classes with hive.metastore.cache.pinobjtypes={}",objTypes);
      if (org.apache.commons.lang.StringUtils.isNotEmpty(objTypes)) {
        // Example: a setting of "Table, partition ,foo" is lowercased and split into table,
        // partition and foo; the first two are pinned and foo is skipped because PINCLASSMAP has
        // no entry for it.
        String[] typeTokens = objTypes.toLowerCase(Locale.ROOT).split(",");
        for (String type : typeTokens) {
          type = type.trim();
          if (PINCLASSMAP.containsKey(type)) {
            dsc.pinAll(true, PINCLASSMAP.get(type));
          }
        }
      }
    }
    else {
      LOG.warn("PersistenceManagerFactory returned null DataStoreCache object. Unable to initialize object pin types defined by hive.metastore.cache.pinobjtypes");
    }
  }

  public void initialize() {
    LOG.info("JdoManager object initialize called");
    // SSL system properties are set before initPersistenceManager so they are in place when
    // factories and connections are created.
    configureSSL();
    initPersistenceManager();
    LOG.info("MultiObjectStore: {}, with PersistenceManager size: {} created in the thread with id: {}",
        this, allPms.size(), Thread.currentThread().getId());
  }

  /**
   * 获取主元数据库持久化对象
   * @return PersistenceManager 主元数据持久化对象
   */
  public PersistenceManager getMasterPM() {
    // Throws when the map is empty, which is the case before initialize() and after shutdown().
    if (!allPms.isEmpty()) {
      return allPms.get(masterRdbKey);
    }
    throw new MultiJdoException("Get master rdb persistenceManager failed, because of PMS mapping is empty");
  }

  /**
   * 根据元数据库地址获取持久化对象
   * @param rdbUrl 元数据库地址
   * @return PersistenceManager 持久化对象
   */
  public PersistenceManager getPM(String rdbUrl) {
    return allPms.get(rdbUrl);
  }

  /**
   * 获取所有地址的持久化对象
   * @return Collection<PersistenceManager>
   */
  public Collection<PersistenceManager> getAllPM() {
    // Returns a live view of the map's values, so it reflects later changes to the map.
    return allPms.values();
  }

  /**
   * 清除持久化对象Map
   */
  private void clearPms() {
    // Closes only this instance's managers; the shared factories stay open for other instances.
    for (Map.Entry<String,PersistenceManager> entry : allPms.entrySet()) {
      LOG.info("MultiObjectStore: {}, with PersistenceManager: {} will be shutdown",
          this, entry.getValue());
      entry.getValue().close();
    }
    allPms.clear();
  }

  /**
   * 清除所有持久化对象
   */
  public static void clear() {
    // Closes every shared factory and nulls the map, so the next initialize() builds new factories
    // from the unchanged props.
    if (pmfs != null) {
      for (Map.Entry<String,PersistenceManagerFactory> entry : pmfs.entrySet()) {
        entry.getValue().close();
      }
      pmfs.clear();
    }
    pmfs = null;
  }

  /**
   * 关闭所有持久化对象并清理Map
   */
  public void shutdown() {
    clearPms();
  }

  /**
   * 初始化持久化对象Map
   */
  private void initPersistenceManager() {
    initPMF();
    recordBonecpMetrics();
    // Managers left from an earlier initialize() on this same instance are closed before new ones
    // replace them.
    for (Map.Entry<String,PersistenceManager> entry : allPms.entrySet()) {
      PersistenceManager pm = entry.getValue();
      if (pm != null) {
        pm.close();
      }
    }
    allPms.clear();
    //根据建立的所有数据库链接排序 并创建各个链接的持久化对象
    List<String> rdbAddress = new ArrayList<>(pmfs.keySet());
    // Sorting fixes the order in which managers are requested from the factories; the HashMap
    // itself does not keep that order.
    Collections.sort(rdbAddress);
    for (String url : rdbAddress) {
      PersistenceManagerFactory persistenceManagerFactory = pmfs.get(url);
      allPms.put(url, persistenceManagerFactory.getPersistenceManager());
    }
  }

  /**
   * 连接池信息打印
   */
  private void recordBonecpMetrics(){
    Set<String> urlKeys = allBoneCp.keySet();
    for (String urlKey : urlKeys){
      DataSource dataSource = allBoneCp.get(urlKey);
      // Only BoneCP pools with a live pool and statistics are logged and exported; other data
      // source types are skipped.
      if (dataSource instanceof  BoneCPDataSource){
        BoneCPDataSource boneCPDataSource = (BoneCPDataSource) dataSource;
        if (boneCPDataSource.getPool() != null && boneCPDataSource.getPool().getStatistics() != null){
          Statistics statistics = boneCPDataSource.getPool().getStatistics();
          LOG.info(urlKey + ",TotalFree:" + statistics.getTotalFree());
          LOG.info(urlKey + ",TotalCreatedConnections:" + statistics.getTotalCreatedConnections());
          LOG.info(urlKey + ",TotalLeased:" + statistics.getTotalLeased());
          doInternalRecordBonecpMetrics(urlKey, statistics);
        }
      }
    }
  }

  private void doInternalRecordBonecpMetrics(String urlKey, Statistics statistics) {
    MetricRegistry registry = Metrics.getRegistry();
    String totalCreateMetricsName = null;
    String totalUsedMetricsName = null;
    String totalFreeMetricsName = null;
    // Only the URL key and its variants ending in 1 to 5 have metric names; any other key leaves
    // the names null and no gauge is added.
    switch (urlKey) {
      case "javax.jdo.option.ConnectionURL":
        totalCreateMetricsName = MetricsConstants.JDO_CONNECTIONS_TOTAL_CREATE;
        totalUsedMetricsName = MetricsConstants.JDO_CONNECTIONS_TOTAL_USED;
        totalFreeMetricsName = MetricsConstants.JDO_CONNECTIONS_TOTAL_FREE;
        break;
      case "javax.jdo.option.ConnectionURL1":
        totalCreateMetricsName = MetricsConstants.JDO1_CONNECTIONS_TOTAL_CREATE;
        totalUsedMetricsName = MetricsConstants.JDO1_CONNECTIONS_TOTAL_USED;
        totalFreeMetricsName = MetricsConstants.JDO1_CONNECTIONS_TOTAL_FREE;
        break;
      case "javax.jdo.option.ConnectionURL2":
        totalCreateMetricsName = MetricsConstants.JDO2_CONNECTIONS_TOTAL_CREATE;
        totalUsedMetricsName = MetricsConstants.JDO2_CONNECTIONS_TOTAL_USED;
        totalFreeMetricsName = MetricsConstants.JDO2_CONNECTIONS_TOTAL_FREE;
        break;
      case "javax.jdo.option.ConnectionURL3":
        totalCreateMetricsName = MetricsConstants.JDO3_CONNECTIONS_TOTAL_CREATE;
        totalUsedMetricsName = MetricsConstants.JDO3_CONNECTIONS_TOTAL_USED;
        totalFreeMetricsName = MetricsConstants.JDO3_CONNECTIONS_TOTAL_FREE;
        break;
      case "javax.jdo.option.ConnectionURL4":
        totalCreateMetricsName = MetricsConstants.JDO4_CONNECTIONS_TOTAL_CREATE;
        totalUsedMetricsName = MetricsConstants.JDO4_CONNECTIONS_TOTAL_USED;
        totalFreeMetricsName = MetricsConstants.JDO4_CONNECTIONS_TOTAL_FREE;
        break;
      case "javax.jdo.option.ConnectionURL5":
        totalCreateMetricsName = MetricsConstants.JDO5_CONNECTIONS_TOTAL_CREATE;
        totalUsedMetricsName = MetricsConstants.JDO5_CONNECTIONS_TOTAL_USED;
        totalFreeMetricsName = MetricsConstants.JDO5_CONNECTIONS_TOTAL_FREE;
        break;
      default:
        break;
    }
    if (registry != null && totalCreateMetricsName != null) {
      // Gauges call the statistics object on each read, so they report live pool values, unlike
      // the one-time log lines.
      Metrics.addGauge(totalCreateMetricsName, statistics::getTotalCreatedConnections);
      Metrics.addGauge(totalUsedMetricsName, statistics::getTotalLeased);
      Metrics.addGauge(totalFreeMetricsName, statistics::getTotalFree);
    }
  }

  /**
   * Does nothing before the factories exist or after clear(); otherwise hands each factory to
   * ObjectStore for clearing.
   */
  public static void clearOutPmfClassLoaderCache() {
    if (isPmfsEmpty()) {
      return;
    }
    for (Map.Entry<String,PersistenceManagerFactory> entry : pmfs.entrySet()) {
      ObjectStore.clearOutPmfClassLoaderCache(entry.getValue());
    }
  }

  /**
   * 初始化properties
   */
  private static void initDataSourceProps() {
    Map<String, Properties> res = new HashMap<>();
    Properties prop = new Properties();
    // Common DataNucleus and JDO settings, read once and used as defaults under every database's
    // own values.
    for (MetastoreConf.ConfVars var : MetastoreConf.dataNucleusAndJdoConfs) {
      String confVal = MetastoreConf.getAsString(conf, var);
      String varName = var.getVarname();
      prop.setProperty(varName, confVal);
    }
    Map<String, String> urlMaps = IDataSourceProvider.getMultiJdbcDriverUrl(conf);
    Map<String, String> userMaps = IDataSourceProvider.getMultiJdbcUser(conf);
    Map<String, String> pwdMaps = IDataSourceProvider.getMultiJdbcPasswd(conf);
    LOG.info("Init dataSource properties, all rdb connection configs = " + urlMaps);
    Map<String, Properties> tmpPro = new HashMap<>();
    Map<String, String> ips = new HashMap<>();
    for (Map.Entry<String, String> entry : urlMaps.entrySet()) {
      // Example: a key made of the URL variable name followed by 2 gives the suffix 2; ips keeps
      // the full key so the result map can be keyed by it.
      String rdbNumber = entry.getKey().replace(MetastoreConf.ConfVars.CONNECT_URL_KEY.getVarname(), "");
      String urlValue = entry.getValue();
      if (tmpPro.get(rdbNumber) == null) {
        tmpPro.put(rdbNumber, new Properties());
      }
      ips.put(rdbNumber, entry.getKey());
      tmpPro.get(rdbNumber).setProperty(MetastoreConf.ConfVars.CONNECT_URL_KEY.getVarname(), urlValue);
    }
    for (Map.Entry<String, String> entry : userMaps.entrySet()) {
      String rdbNumber = entry.getKey().replace(MetastoreConf.ConfVars.CONNECTION_USER_NAME.getVarname(), "");
      String urlValue = entry.getValue();
      // A user or password whose suffix has no matching URL is rejected with
      // IllegalArgumentException, so each one needs its URL configured.
      if (tmpPro.get(rdbNumber) == null) {
        throw new IllegalArgumentException(
            "Not contains config " + MetastoreConf.ConfVars.CONNECTION_USER_NAME.getVarname() + rdbNumber);
      }
      tmpPro.get(rdbNumber).setProperty(MetastoreConf.ConfVars.CONNECTION_USER_NAME.getVarname(), urlValue);
    }
    for (Map.Entry<String, String> entry : pwdMaps.entrySet()) {
      String rdbNumber = entry.getKey().replace(MetastoreConf.ConfVars.PWD.getVarname(), "");
      String urlValue = entry.getValue();
      if (tmpPro.get(rdbNumber) == null) {
        throw new IllegalArgumentException("Not contains config " + MetastoreConf.ConfVars.PWD.getVarname() + rdbNumber);
      }
      tmpPro.get(rdbNumber).setProperty(MetastoreConf.ConfVars.PWD.getVarname(), urlValue);
    }
    for (Map.Entry<String, Properties> entry : tmpPro.entrySet()) {
      Properties jdoProperties = entry.getValue();
      DBServiceUtils.setSaslProperties(jdoProperties, conf);
      // merge lets the per-database values override the common ones.
      res.put(ips.get(entry.getKey()), merge(jdoProperties, prop));
    }
    props = res;
  }

  private void configureSSL() {
    // Configure SSL support for the JDBC connection, if so desired
    String sslPropString = MetastoreConf.getVar(conf,MetastoreConf.ConfVars.DBACCESS_SSL_PROPS);
    if (StringUtils.isNotEmpty(sslPropString)) {
      LOG.info("Metastore setting SSL properties of the connection to backed DB");
      // Example: "a=1, b = 2" sets system properties a and b; an item such as "c" or "d=e=f" does
      // not split into exactly two parts and is only logged.
      for (String sslProp : sslPropString.split(",")) {
        String[] pair = sslProp.trim().split("=");
        if (pair != null && pair.length == 2) {
          System.setProperty(pair[0].trim(), pair[1].trim());
        } else {
          LOG.warn("Invalid metastore property value for {}",MetastoreConf.ConfVars.DBACCESS_SSL_PROPS);
        }
      }
    }
  }

  /**
   * Copies b and then a into a new set, so a wins on shared names and neither input is changed.
   */
  private static Properties merge(Properties a, Properties b) {
    Properties res = new Properties();
    for (String name : b.stringPropertyNames()) {
      res.setProperty(name, b.getProperty(name));
    }
    for (String name : a.stringPropertyNames()) {
      res.setProperty(name, a.getProperty(name));
    }
    return res;
  }

  public static Map<String, String> getAllConnectionUrls() {
    return IDataSourceProvider.getMultiJdbcDriverUrl(conf);
  }

  public String getUrlKey(PersistenceManager pm) {
    String connectionUrl = pm.getPersistenceManagerFactory().getConnectionURL();
    // Matches by exact string equality; if several keys share the URL the first met in map
    // iteration wins, and no match throws NoSuchElementException.
    for (Map.Entry<String, String> entry : getAllConnectionUrls().entrySet()) {
      if (entry.getValue().equals(connectionUrl)) {
        return entry.getKey();
      }
    }
    throw new NoSuchElementException("Not found the connection url key from configuration , connection url is " + " " + connectionUrl);
  }

  public static Properties getProperties(String urlKey) {
    // Returns null for an unknown key; needs initialize(Configuration) to have run.
    return props.get(urlKey);
  }

  public static Set<String> getAllUrlKeys() {
    return getAllConnectionUrls().keySet();
  }

  /**
   * 创建数据库链接 主要是创建主元数据库的链接
   * @return 元数据库链接
   */
  public static Connection createMasterConnection() throws Exception {
    // Reads only the single master driver, URL, user and password settings, not the per-key
    // properties.
    String jdbcDriver = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECTION_DRIVER);
    //获取数据库建立链接的driver
    Driver driver = (Driver) Class.forName(jdbcDriver).newInstance();
    java.util.Properties properties = new java.util.Properties();
    String url = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECT_URL_KEY);
    String user = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECTION_USER_NAME);
    String passwd;
    passwd = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.PWD);
    properties.setProperty("user", user);
    // When the decode flag is on, the configured password is decrypted before use.
    if (HiveConf.getBoolVar(conf, HiveConf.ConfVars.METASTORE_CONNECTION_DECODE_ENABLE)) {
      properties.setProperty("password", EncryptDecryptUtil.decrypt(passwd));
    } else {
      properties.setProperty("password", passwd);
    }
    //通过driver建立数据库链接
    return driver.connect(url, properties);
  }

  /**
   * 创建所有数据源数据库链接
   * @return 各数据源地址键对应的数据库链接
   * @throws Exception 加载driver或建立链接失败时抛出
   */
  public static Map<String, Connection> createAllConnections() throws Exception {
    String jdbcDriver = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECTION_DRIVER);
    // One driver class serves every database, and one Properties object is reused, each pass
    // overwriting its user and password.
    Driver driver = (Driver) Class.forName(jdbcDriver).newInstance();
    Properties properties = new Properties();
    Map<String, Connection> connections = new HashMap<>();
    try {
      for (Map.Entry<String, Properties> entry : props.entrySet()) {
        Properties proper = entry.getValue();
        String url = proper.getProperty(MetastoreConf.ConfVars.CONNECT_URL_KEY.getVarname());
        String user = proper.getProperty(MetastoreConf.ConfVars.CONNECTION_USER_NAME.getVarname());
        String passwd = proper.getProperty(MetastoreConf.ConfVars.PWD.getVarname());
        properties.setProperty("user", user);
        properties.setProperty("password", passwd);
        // Results are keyed by URL key, like props, so callers can match them to the managers.
        connections.put(entry.getKey(), driver.connect(url, properties));
      }
    } catch (Exception e) {
      // The connections opened before the failure are closed, as the caller never gets them.
      for (Connection connection : connections.values()) {
        try {
          if (connection != null) {
            connection.close();
          }
        } catch (SQLException closeFailure) {
          e.addSuppressed(closeFailure);
        }
      }
      throw e;
    }
    return connections;
  }

  public Map<String, PersistenceManager> getAllPms() {
    // Returns this instance's own map, not a copy, so callers' changes affect the managers that
    // shutdown() closes.
    return allPms;
  }
}
