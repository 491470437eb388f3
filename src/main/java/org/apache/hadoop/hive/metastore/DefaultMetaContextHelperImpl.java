package org.apache.hadoop.hive.metastore;

/**
 * Fallback when org.apache.hadoop.hive.metastore.MetaContextHelperImpl is not on the class path.
 */
public class DefaultMetaContextHelperImpl implements MetaContextHelper {
}
