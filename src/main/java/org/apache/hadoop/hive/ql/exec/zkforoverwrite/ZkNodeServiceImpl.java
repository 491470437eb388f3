/*
 * Performs ZooKeeper node operations through the Curator client from CuratorFrameworkSingleton's
 * overwrite instance. The persistent root "/beeline/hive-overwrite" is created by the first
 * constructor to run, and the static init flag lets later instances skip that step.
 * cleanAndRestZkClient closes the shared Curator instance and takes a new one, at most once per
 * retryInterval; RetryZkNodeService calls it between attempts.
 */
package org.apache.hadoop.hive.ql.exec.zkforoverwrite;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.lockmgr.zookeeper.CuratorFrameworkSingleton;
import org.apache.hadoop.hive.ql.records.exception.CreateZkNodeException;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zk node service impl
 * */
public class ZkNodeServiceImpl implements ZkNodeService {
    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    private CuratorFramework zooKeeperClient;
    private String overwriteRootNamespace = "/beeline/hive-overwrite";
    private HiveConf hiveConf;
    private long lastResetTime;
    private long retryInterval;
    private static boolean init = false;

    /**
     * RetryZkNodeService constructs instances of this class.
     */
    ZkNodeServiceImpl(HiveConf hiveConf) {
        this.zooKeeperClient = CuratorFrameworkSingleton.getInstanceForOverwrite(hiveConf);
        if (!init) {
            createRootNamespaceIfNotExist(overwriteRootNamespace);
        }
        this.hiveConf = hiveConf;
        // The reset clock starts at construction, so a reset requested within retryInterval of
        // creating the instance is skipped.
        lastResetTime = System.currentTimeMillis();
        retryInterval = hiveConf.getTimeVar(HiveConf.ConfVars.HIVE_SQL_CONNECT_ZK_INTERVAL, TimeUnit.MILLISECONDS);
        init = true;
    }

    private void createRootNamespaceIfNotExist(String rootPath) {
        try {
            // NODEEXISTS is the normal outcome once the root exists and is ignored. Any other
            // failure becomes CreateZkNodeException, which the constructor does not catch, so
            // construction fails.
            this.zooKeeperClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(rootPath);
            logger.info("Created the root name space: " + rootPath + " on ZooKeeper!");
        } catch (KeeperException e) {
            if (e.code() != KeeperException.Code.NODEEXISTS) {
                logger.error("Unable to create root namespace: " + rootPath + " on ZooKeeper", e);
                throw new CreateZkNodeException("Unable to create root namespace: " + rootPath + " on ZooKeeper", e);
            }
        } catch (Exception e) {
            throw new CreateZkNodeException("Unable to create root namespace: " + rootPath + " on ZooKeeper", e);
        }
    }

    /**
    * reset zkClient when zk failed
     * waiting for retryInterval in wrong situation
    * */
    public synchronized void cleanAndRestZkClient() {
        long current = System.currentTimeMillis();
        // Example: with retryInterval 1000 ms and the last reset 400 ms ago, the method returns
        // and keeps the current client. Because the method is synchronized, a second concurrent
        // caller sees the updated lastResetTime.
        if ((current - this.lastResetTime) < this.retryInterval) {
            logger.info("currentTime : {}, lastResetTime : {}. less than {}.", current, this.lastResetTime, this.retryInterval);
            return;
        }
        // Closing releases the shared instance for every holder of it; this object then takes the
        // new instance.
        CuratorFrameworkSingleton.closeAndReleaseInstanceForOverwrite();
        this.zooKeeperClient = CuratorFrameworkSingleton.getInstanceForOverwrite(hiveConf);
        this.lastResetTime = System.currentTimeMillis();
    }

    /**
     * create zk node path, node is EPHEMERAL and parentNode is PERSISTENT
     * @param path
     * @throws Exception
     */
    @Override
    public void createTmpNode(String path) throws Exception {
        // Fails with NodeExistsException if the path already exists, and the retry proxy rethrows
        // that at once.
        this.zooKeeperClient.create().creatingParentsIfNeeded().
                withMode(CreateMode.EPHEMERAL).forPath(path);
    }

    @Override
    public void deleteNode(String path) throws Exception{
        // Deletes without a version check; a missing node raises NoNodeException and a node with
        // children raises NotEmptyException.
        this.zooKeeperClient.delete().forPath(path);
    }

    @Override
    public boolean checkNodeExists(String path) throws Exception{
        // checkExists returns null for a missing node rather than throwing.
        Stat stat = this.zooKeeperClient.checkExists().forPath(path);
        return stat != null;
    }

    @Override
    public List<String> getChildrenNodes(String path) throws Exception{
        return this.zooKeeperClient.getChildren().forPath(path);
    }

    @Override
    public Stat getStat(String path) throws Exception{
        Stat stat = new Stat();
        // getData fills the Stat as a side effect and discards the node's data; a missing node
        // raises NoNodeException.
        this.zooKeeperClient.getData().storingStatIn(stat).forPath(path);
        return stat;
    }
}
