/*
 * Adapts a Hadoop Configuration to the lake catalog client's HadoopConfigCenter interface. Most
 * methods read one key and return its typed value, or a default when the key is unset. A null
 * configuration passed to the constructor is replaced by a fresh HiveConf, so conf is never null.
 * Nothing is cached: each call reads the configuration again, so later changes to the shared
 * Configuration are visible.
 */
package org.apache.hadoop.hive.ql.exec.lakeformation;

import com.huawei.cloud.dalf.lakecat.client.HadoopConfigCenter;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveConfigCenterImpl implements HadoopConfigCenter {

  public final static String HIVE_METASTORE_CONNECT_TIMEOUT = "hive.metastore.client.socket.timeout";
  public final static String DUAL_MASTER_CLIENT = "hive-ext.dlcatalog.metastore.dual.master.client";
  public final static String DUAL_SYNC_CLIENT = "hive-ext.dlcatalog.metastore.dual.sync.client";
  public final static String DUAL_ASYNC_ENABLE = "hive-ext.dlcatalog.metastore.dual.async.enable";
  public final static String DUAL_TABLE_LOCK_ENABLE = "hive-ext.dlcatalog.metastore.dual.table.lock.enable";
  public final static String HIVE_ENABLE_UNESCAPE_PATH = "lakeformation.hive.enable.unescape.path";
  public final static String DEFAULT_FUNCTION_URI_TYPE_FOR_URI = "JAR";
  public final static long DEFAULT_HIVE_METASTORE_CONNECT_TIMEOUT = 600;
  /**
   * These are compared ignoring case by isHiveClient and isLakeFormationClient, so "HIVE" or
   * "LakeFormation" also match.
   */
  public static final String LAKEFORMATION_CLIENT_TYPE = "lakeformation";
  public static final String HIVE_CLIENT_TYPE = "hive";

  private static final Logger LOGGER = LoggerFactory.getLogger(HiveConfigCenterImpl.class);

  protected final Configuration conf;

  /**
   * Keeps the caller's Configuration by reference rather than copying it.
   */
  public HiveConfigCenterImpl(Configuration hiveConf) {
    conf = hiveConf == null ? new HiveConf() : hiveConf;
  }

  @Override
  public String getValue(String key, String defaultValue) {
    return conf.get(key, defaultValue);
  }

  @Override
  public String getExpressProxyClass() {
    return MetastoreConf.getVar(conf, MetastoreConf.ConfVars.EXPRESSION_PROXY_CLASS);
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public String getUserGroupManagerClass() {
    // The default class name is returned when the key is unset.
    return conf.get("lakeformation.user.group.manager.class",
        "com.huawei.cloud.dalf.lakecat.client.hiveclient.group.DefaultUserGroupManager");
  }

  @Override
  public int getListDatabasesLimit() {
    // Every list limit defaults to 1000 when its key is unset; conf.getInt throws
    // NumberFormatException for a value that is not an integer.
    return conf.getInt("lakecat.listDatabases.limit", 1000);
  }

  @Override
  public int getListTablesLimit() {
    return conf.getInt("lakecat.listTables.limit", 1000);
  }

  @Override
  public int getListTableMetaLimit() {
    return conf.getInt("lakecat.listTableMeta.limit", 1000);
  }

  @Override
  public int getListPartitionsLimit() {
    return conf.getInt("lakecat.listPartitions.limit", 1000);
  }

  @Override
  public int getListPartitionNamesPagedLimit() {
    return conf.getInt("lakecat.listPartitionNamesPaged.limit", 1000);
  }

  @Override
  public boolean getPagedListQueryEnabled() {
    // Paged listing is off unless enabled.
    return conf.getBoolean("lakeformation.enable.paged.list.query", false);
  }


  @Override
  public int getListPartitionsByExprLimit() {
    return conf.getInt("lakecat.listPartitionsByExpr.limit", 1000);
  }

  @Override
  public int getListAllFunctionsLimit() {
    return conf.getInt("lakecat.listAllFunctions.limit", 1000);
  }

  @Override
  public int getListFunctionsLimit() {
    return conf.getInt("lakecat.listFunctions.limit", 1000);
  }

  @Override
  public int getListLocksLimit() {
    return conf.getInt("lakecat.listLocks.limit", 1000);
  }

  @Override
  public int getListWriteIdsLimit() {
    return conf.getInt("lakecat.listWriteIds.limit", 1000);
  }

  @Override
  public int getShowMetadataEventsLimit() {
    return conf.getInt("lakecat.showMetadataEvents.limit", 1000);
  }

  @Override
  public int getConnectTimeout() {
    // getTimeVar converts the configured value to milliseconds, for example "600s" becomes 600000.
    // The int cast keeps only the low 32 bits, so values above Integer.MAX_VALUE milliseconds do
    // not survive intact.
    long timeout = MetastoreConf.getTimeVar(conf, MetastoreConf.ConfVars.CLIENT_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("hive metastore connect timeout is {}.", timeout);
    }
    return (int) timeout;
  }

  @Override
  public Boolean isConvertHivePartitionExprToLakeCat() {
    return conf.getBoolean("lakeformation.convert.hive.partition.expr", true);
  }

  @Override
  public boolean enableUnescapePathName() {
    // Unescaping is on unless disabled.
    return conf.getBoolean(HIVE_ENABLE_UNESCAPE_PATH, true);
  }

  @Override
  public String getFunctionUriTypeForURI() {
    return conf.get("lakeformation.function.uri.mapping.type", DEFAULT_FUNCTION_URI_TYPE_FOR_URI);
  }

  @Override
  public boolean isHiveClient(String clientTypeKey) {
    // The key is chosen by the caller, not fixed. An unset key makes conf.get return null, and
    // equalsIgnoreCase(null) is false, so neither client check matches.
    return HIVE_CLIENT_TYPE.equalsIgnoreCase(conf.get(clientTypeKey));
  }

  @Override
  public boolean isLakeFormationClient(String clientTypeKey) {
    return LAKEFORMATION_CLIENT_TYPE.equalsIgnoreCase(conf.get(clientTypeKey));
  }

  @Override
  public boolean isSyncAsyncEnable() {
    // Async sync is on by default, while table locking is off by default.
    return conf.getBoolean(DUAL_ASYNC_ENABLE, true);
  }

  @Override
  public boolean isTableLockEnable() {
    return conf.getBoolean(DUAL_TABLE_LOCK_ENABLE, false);
  }

  @Override
  public boolean enablePartitionsConcurrentList() {
    // Concurrent partition listing and health checks are both on unless disabled.
    return conf.getBoolean("lakeformation.partition.concurrent.list.enable", true);
  }

  @Override
  public boolean enableHealthCheck() {
    return conf.getBoolean("lakeformation.health.check.enable", true);
  }

}
