/*
 * Node operations for the overwrite flags in ZooKeeper. ZkNodeServiceImpl implements them, and
 * RetryZkNodeService proxies them with retries; each method may throw any Exception.
 */
package org.apache.hadoop.hive.ql.exec.zkforoverwrite;

import java.util.List;

import org.apache.zookeeper.data.Stat;

public interface ZkNodeService {
  /**
   * createTmpNode
   * @param str
   */
  void createTmpNode(String str) throws Exception;

  /**
   * delete zk node
   * @param path
   */
  void deleteNode(String path) throws Exception;

  boolean checkNodeExists(String path) throws Exception;

  List<String> getChildrenNodes(String path) throws Exception;

  Stat getStat(String path) throws Exception;
}
