/*
 * Contract for asynchronous backup cleanup on a table or partition. setHive binds the Hive
 * instance and returns the helper to use, and each clean call returns a Future list of results.
 */
package org.apache.hadoop.hive.ql.metadata.multiversion;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.hadoop.hive.ql.metadata.Hive;

public interface MultiVersionHelper<T> {
    MultiVersionHelper setHive(Hive hive);

    Future<List<T>> onCleanDataBackups(String dbName, String tblName, Map<String, String> partSpec);

    Future<List<T>> onCleanExpireDataBackups(String dbName, String tblName, Map<String, String> partSpec, long timestampMillis);
}
