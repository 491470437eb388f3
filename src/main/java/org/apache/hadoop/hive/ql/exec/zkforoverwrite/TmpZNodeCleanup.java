/*
 * Thread that deletes stale static-partition znodes under the overwrite root. run lists the root's
 * children through the shared ZookeeperClient proxy. For each child ending in "_static_partition",
 * it reads the Stat and deletes the node when the node has no children and was last modified at
 * least the configured expiry ago. Failures are logged per node, so one bad node does not stop the
 * scan.
 */
package org.apache.hadoop.hive.ql.exec.zkforoverwrite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TmpZNodeCleanup extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(TmpZNodeCleanup.class);

    private final HiveConf hiveConf;
    private final long expireDurationMillis;

    private static final String OVERWRITE_ZK_FLAG_ROOT_PATH = "/beeline/hive-overwrite";

    private static final String STATIC_PARTITION_ZNODE_SUFFIX = "_static_partition";

    /**
     * Copies the given HiveConf, so later changes by the caller do not reach this thread; null
     * gets a default HiveConf.
     */
    public TmpZNodeCleanup(HiveConf hiveConf) {
        if (null == hiveConf) {
            this.hiveConf = new HiveConf();
        } else {
            this.hiveConf = new HiveConf(hiveConf);
        }
        this.expireDurationMillis = HiveConf.getTimeVar(this.hiveConf,
                HiveConf.ConfVars.HIVE_TMP_ZNODE_CLEANUP_EXPIRE_TIME, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        // hiveConf is used only if the singleton is not built yet; otherwise the existing proxy
        // and its configuration are reused.
        ZkNodeService zkNodeService = ZookeeperClient.getInstance(hiveConf);
        List<String> allOverwriteZnode = new ArrayList<>();
        // If listing fails, the list stays empty and run ends without deleting anything.
        try {
            allOverwriteZnode = zkNodeService.getChildrenNodes(OVERWRITE_ZK_FLAG_ROOT_PATH);
        } catch (Exception e) {
            LOG.error("Query {} child nodes failed", OVERWRITE_ZK_FLAG_ROOT_PATH, e);
        }

        // 依次扫描清理所有过期的node
        for (String zNode : allOverwriteZnode) {
            try {
                if (zNode.endsWith(STATIC_PARTITION_ZNODE_SUFFIX)) {
                    Stat stat = zkNodeService.getStat(OVERWRITE_ZK_FLAG_ROOT_PATH + "/" + zNode);
                    // 过期条件 (没有子节点,) 且 (最后修改时间超过一定范围)
                    if (null != stat && stat.getNumChildren() == 0
                            && System.currentTimeMillis() - stat.getMtime() >= this.expireDurationMillis) {
                        zkNodeService.deleteNode(OVERWRITE_ZK_FLAG_ROOT_PATH + "/" + zNode);
                    }
                }
            } catch (Exception e) {
                LOG.error("Clean up expire zNode {} failed", zNode, e);
            }
        }
    }
}
