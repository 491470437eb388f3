package org.apache.hadoop.hive.metastore;

/**
 * Helper for the metastore's call context; MetaContextHelperFactory loads the implementation.
 */
public interface MetaContextHelper {
}
