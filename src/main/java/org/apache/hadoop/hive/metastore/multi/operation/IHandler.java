/*
 * Base for handlers that share one MultiObjectStore and are set up by initialize after
 * construction.
 */
package org.apache.hadoop.hive.metastore.multi.operation;

import org.apache.hadoop.hive.metastore.multi.MultiObjectStore;

public abstract class IHandler {

  MultiObjectStore mStore;

  public IHandler(MultiObjectStore mStore) {
    this.mStore = mStore;
  }

  public abstract void initialize();

}
