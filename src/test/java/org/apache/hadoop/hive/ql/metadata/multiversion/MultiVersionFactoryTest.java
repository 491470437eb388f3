/*
 * Checks that MultiVersionFactory builds the helper class named in the Hive configuration and
 * otherwise falls back to DefaultMultiVersionHelperImpl. It also checks that the utils fall back
 * to DefaultMultiVersionUtils. RecordingHelper records the Hive it is given, so the test can see
 * that the factory keeps the instance setHive returns rather than the one it created.
 */
package org.apache.hadoop.hive.ql.metadata.multiversion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.junit.Test;

public class MultiVersionFactoryTest {

  /**
   * A helper whose setHive hands back a fresh, configured instance.
   */
  public static class RecordingHelper implements MultiVersionHelper<String> {
    Hive hive;

    @Override
    public MultiVersionHelper setHive(Hive hive) {
      RecordingHelper configured = new RecordingHelper();
      configured.hive = hive;
      return configured;
    }

    @Override
    public Future<List<String>> onCleanDataBackups(String dbName, String tblName, Map<String, String> partSpec) {
      return null;
    }

    @Override
    public Future<List<String>> onCleanExpireDataBackups(String dbName, String tblName,
        Map<String, String> partSpec, long timestampMillis) {
      return null;
    }
  }

  @Test
  public void loadsTheConfiguredHelperOrFallsBack() throws Exception {
    Hive hive = Hive.getWithFastCheck(new HiveConf(), false);

    // With the configuration key unset, the factory returns the fallback.
    assertTrue(MultiVersionFactory.getMultiVersionHelperImpl(hive) instanceof DefaultMultiVersionHelperImpl);

    // Setting the key after getWithFastCheck still counts, since the factory is expected to read
    // it from hive.getConf when it is called.
    hive.getConf().set("hive-ext.metastore.multi.version.helper.class", RecordingHelper.class.getName());
    MultiVersionHelper helper = MultiVersionFactory.getMultiVersionHelperImpl(hive);
    assertTrue(helper instanceof RecordingHelper);
    assertSame(hive, ((RecordingHelper) helper).hive);
  }

  @Test
  public void utilsFallBackToNoMultiVersionTables() {
    MultiVersionUtils utils = MultiVersionFactory.getMultiVersionUtils();

    assertTrue(utils instanceof DefaultMultiVersionUtils);
    // The fallback answers false even for a null table.
    assertFalse(utils.isMultipleVersionTable(null));
  }
}
