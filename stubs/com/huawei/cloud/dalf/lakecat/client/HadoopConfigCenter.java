/*
 * Stand-in for the lake catalog client's HadoopConfigCenter interface, which no registry serves.
 * It holds only the methods that HiveConfigCenterImpl overrides, so that the implementation builds
 * and can be handed to code that asks for the client's settings.
 */
package com.huawei.cloud.dalf.lakecat.client;

import org.apache.hadoop.conf.Configuration;

/**
 * The settings the lake catalog client reads from its host.
 */
public interface HadoopConfigCenter {

  String getValue(String key, String defaultValue);

  String getExpressProxyClass();

  Configuration getConf();

  String getUserGroupManagerClass();

  int getListDatabasesLimit();

  int getListTablesLimit();

  int getListTableMetaLimit();

  int getListPartitionsLimit();

  int getListPartitionNamesPagedLimit();

  boolean getPagedListQueryEnabled();

  int getListPartitionsByExprLimit();

  int getListAllFunctionsLimit();

  int getListFunctionsLimit();

  int getListLocksLimit();

  int getListWriteIdsLimit();

  int getShowMetadataEventsLimit();

  int getConnectTimeout();

  Boolean isConvertHivePartitionExprToLakeCat();

  boolean enableUnescapePathName();

  String getFunctionUriTypeForURI();

  boolean isHiveClient(String clientTypeKey);

  boolean isLakeFormationClient(String clientTypeKey);

  boolean isSyncAsyncEnable();

  boolean isTableLockEnable();

  boolean enablePartitionsConcurrentList();

  boolean enableHealthCheck();
}
