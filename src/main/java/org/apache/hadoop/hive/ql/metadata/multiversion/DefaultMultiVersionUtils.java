/*
 * Fallback from MultiVersionFactory that treats no table as multi-version and returns null for
 * every version suffix.
 */
package org.apache.hadoop.hive.ql.metadata.multiversion;

import org.apache.hadoop.hive.ql.metadata.Table;

public class DefaultMultiVersionUtils implements MultiVersionUtils {

  @Override
  public String genNewVersionSuffix(long unix_timestamp) {
    return null;
  }

  @Override
  public boolean isMultipleVersionTable(Table table) {
    return false;
  }
}
