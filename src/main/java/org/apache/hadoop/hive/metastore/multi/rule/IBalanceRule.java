package org.apache.hadoop.hive.metastore.multi.rule;

import java.util.Collection;

import org.apache.hadoop.hive.metastore.model.MRdbStats;

/**
 * Chooses one database from a set of candidates using their stats.
 */
public interface IBalanceRule {
  /**
   * estimate db stats
   *
   * @param stats candidate db stats
   * @return the chosen db stats
   */
  MRdbStats estimate(Collection<MRdbStats> stats);
}
