/*
 * Holds one process-wide ZkNodeService retry proxy, built lazily by the synchronized
 * getInstance(HiveConf). The first caller's configuration fixes the proxy for every later call.
 */
package org.apache.hadoop.hive.ql.exec.zkforoverwrite;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.records.exception.NotFoundException;

/**
 * zookeeper client
 * */
public class ZookeeperClient {
    private static ZkNodeService instance = null;

    private ZookeeperClient() {}

    /**
     * get zk client instance
     * @param hiveConf
     * @return
     */
    public static synchronized ZkNodeService getInstance(HiveConf hiveConf) {
        if (instance == null) {
            try {
                instance = RetryZkNodeService.getProxy(hiveConf);
            } catch (Exception e) {
                // Any failure to build the proxy is wrapped in NotFoundException.
                throw new NotFoundException(e.getMessage(), e);
            }
        }
        return instance;
    }

    /**
     * This overload never builds the proxy; it throws IllegalArgumentException until
     * getInstance(HiveConf) has run.
     */
    public static ZkNodeService getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("ZkNodeServiceImpl not ready");
        }
        return instance;
    }
}
