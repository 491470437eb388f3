/*
 * Picks, from the candidate database stats, the entry with the smallest partition size, and
 * rejects a null or empty collection with IllegalArgumentException.
 */
package org.apache.hadoop.hive.metastore.multi.rule;

import java.util.Collection;

import org.apache.hadoop.hive.metastore.model.MRdbStats;

public class PartitionBalanceRule implements IBalanceRule {

  @Override
  public MRdbStats estimate(Collection<MRdbStats> statsList) {
    if (statsList == null || statsList.isEmpty()) {
      throw new IllegalArgumentException("Input stats list is null or empty");
    }
    MRdbStats res = null;
    long minSize = Long.MAX_VALUE;
    for (MRdbStats stats : statsList) {
      // The strict comparison keeps the first minimum in iteration order; sizes 5, 3, 3 pick the
      // second entry.
      if (stats.getPartitionSize() < minSize) {
        minSize = stats.getPartitionSize();
        res = stats;
      }
    }
    return res;
  }

}
