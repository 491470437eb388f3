/*
 * Picks, from the candidate database stats, the entry with the smallest table size, and rejects a
 * null or empty collection with IllegalArgumentException.
 */
package org.apache.hadoop.hive.metastore.multi.rule;

import java.util.Collection;

import org.apache.hadoop.hive.metastore.model.MRdbStats;

/**
 * table balance rule.
 */
public class TableBalanceRule implements IBalanceRule {

  @Override
  public MRdbStats estimate(Collection<MRdbStats> statsList) {
    if (statsList == null || statsList.isEmpty()) {
      throw new IllegalArgumentException("Common table input stats list is null or empty");
    }
    MRdbStats res = null;
    long minSize = Long.MAX_VALUE;
    for (MRdbStats stats : statsList) {
      // The strict comparison keeps the first minimum in iteration order; sizes 7, 2, 2 pick the
      // second entry.
      if (stats.getTblSize() < minSize) {
        minSize = stats.getTblSize();
        res = stats;
      }
    }
    return res;
  }

}
