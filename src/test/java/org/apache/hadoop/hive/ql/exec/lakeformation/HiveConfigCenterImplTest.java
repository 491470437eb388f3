/*
 * Checks HiveConfigCenterImpl against a Configuration built with false, so no default resources
 * add keys. Unset keys give the built-in defaults, and set keys override them. The connect timeout
 * is read as a duration and returned in milliseconds. Client type keys compare their stored value
 * with a client name, ignoring case.
 */
package org.apache.hadoop.hive.ql.exec.lakeformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class HiveConfigCenterImplTest {

  @Test
  public void answersDefaultsWhenNothingIsSet() {
    HiveConfigCenterImpl center = new HiveConfigCenterImpl(new Configuration(false));

    // The defaults are: listTables 1000, connect timeout 600000 ms, dual async sync on, table lock
    // off.
    assertEquals(1000, center.getListTablesLimit());
    assertEquals(600000, center.getConnectTimeout());
    assertTrue(center.isSyncAsyncEnable());
    assertFalse(center.isTableLockEnable());
  }

  @Test
  public void answersFollowTheConfiguration() {
    Configuration conf = new Configuration(false);
    conf.set("lakecat.listTables.limit", "50");
    // "5s" becomes 5000 ms from getConnectTimeout.
    conf.set(HiveConfigCenterImpl.HIVE_METASTORE_CONNECT_TIMEOUT, "5s");
    conf.set(HiveConfigCenterImpl.DUAL_ASYNC_ENABLE, "false");
    HiveConfigCenterImpl center = new HiveConfigCenterImpl(conf);

    assertEquals(50, center.getListTablesLimit());
    assertEquals(5000, center.getConnectTimeout());
    assertFalse(center.isSyncAsyncEnable());
  }

  @Test
  public void clientTypeComparesTheStoredValueIgnoringCase() {
    Configuration conf = new Configuration(false);
    // HIVE matches the Hive client despite its case, and LakeFormation under the sync key matches
    // the lake formation client.
    conf.set(HiveConfigCenterImpl.DUAL_MASTER_CLIENT, "HIVE");
    conf.set(HiveConfigCenterImpl.DUAL_SYNC_CLIENT, "LakeFormation");
    HiveConfigCenterImpl center = new HiveConfigCenterImpl(conf);

    assertTrue(center.isHiveClient(HiveConfigCenterImpl.DUAL_MASTER_CLIENT));
    assertFalse(center.isLakeFormationClient(HiveConfigCenterImpl.DUAL_MASTER_CLIENT));
    assertTrue(center.isLakeFormationClient(HiveConfigCenterImpl.DUAL_SYNC_CLIENT));
    // A key with no stored value matches neither client and does not raise an error.
    assertFalse(center.isHiveClient("unset.client.key"));
    assertFalse(center.isLakeFormationClient("unset.client.key"));
  }
}
