/*
 * Holds one database's table and partition sizes, fixed at construction, which the balance rules
 * compare when choosing a candidate.
 */
package org.apache.hadoop.hive.metastore.model;

/**
 * Size stats of one candidate database, for the balance rules.
 */
public class MRdbStats {

  private long tblSize;

  private long partitionSize;

  public MRdbStats(long tblSize, long partitionSize) {
    this.tblSize = tblSize;
    this.partitionSize = partitionSize;
  }

  public long getTblSize() {
    return tblSize;
  }

  public long getPartitionSize() {
    return partitionSize;
  }
}
