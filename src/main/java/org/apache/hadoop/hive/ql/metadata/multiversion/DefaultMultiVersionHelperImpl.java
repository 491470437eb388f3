/*
 * Fallback helper returned by MultiVersionFactory when the configured helper class cannot be
 * loaded or instantiated. Every method returns null, so callers get no Future from the clean calls
 * and no helper from setHive.
 */
package org.apache.hadoop.hive.ql.metadata.multiversion;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.hadoop.hive.ql.metadata.Hive;

public class DefaultMultiVersionHelperImpl<T> implements MultiVersionHelper<T> {

  @Override
  public MultiVersionHelper setHive(Hive hive) {
    return null;
  }

  @Override
  public Future<List<T>> onCleanDataBackups(String dbName, String tblName, Map<String, String> partSpec) {
    return null;
  }

  @Override
  public Future<List<T>> onCleanExpireDataBackups(String dbName, String tblName, Map<String, String> partSpec, long timestampMillis) {
    return null;
  }
}
