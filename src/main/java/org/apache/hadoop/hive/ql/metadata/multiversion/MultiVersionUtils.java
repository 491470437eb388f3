/*
 * Contract for detecting multi-version tables and deriving a version suffix from a Unix timestamp.
 */
package org.apache.hadoop.hive.ql.metadata.multiversion;

import org.apache.hadoop.hive.ql.metadata.Table;

public interface MultiVersionUtils {
    String genNewVersionSuffix(long unix_timestamp);

    boolean isMultipleVersionTable(Table table);
}
