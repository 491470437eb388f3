/*
 * Wraps a ZkNodeServiceImpl in a JDK dynamic proxy so that ZkNodeService calls are retried on
 * failure. getProxy builds the handler; its constructor creates the implementation and reads the
 * retry interval and count from HiveConf. The proxy implements the interfaces ZkNodeServiceImpl
 * declares directly. invoke forwards each call reflectively: ZooKeeper node-exists, no-node and
 * quota errors are rethrown at once, while other failures sleep, reset the ZooKeeper client and
 * try again.
 */
package org.apache.hadoop.hive.ql.exec.zkforoverwrite;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* retry -> zkNodeService
* */
public class RetryZkNodeService implements InvocationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RetryZkNodeService.class);
    /**
     * The target of every reflective call; each handler owns one.
     */
    private ZkNodeService zkNodeService;
    private long retryInterval;
    private int maxRetry;

    public RetryZkNodeService(HiveConf hiveConf) {
        zkNodeService = new ZkNodeServiceImpl(hiveConf);
        // The interval is read in milliseconds and used as the sleep between attempts.
        retryInterval = hiveConf.getTimeVar(HiveConf.ConfVars.HIVE_SQL_CONNECT_ZK_INTERVAL, TimeUnit.MILLISECONDS);
        maxRetry = hiveConf.getIntVar(HiveConf.ConfVars.HIVE_SQL_CONNECT_ZK_MAX_RETIES);
        LOG.info("RetryZkNodeService maxRetry = {} , retryInterval = {}", maxRetry, retryInterval);
    }

    public static ZkNodeService getProxy(HiveConf hiveConf) throws ClassNotFoundException {
        RetryZkNodeService retry = new RetryZkNodeService(hiveConf);
        // Loading with initialization yields the class whose directly declared interfaces the
        // proxy will implement.
        Class<?> baseClass = Class.forName(ZkNodeServiceImpl.class.getName(),
                true,
                RetryZkNodeService.class.getClassLoader());
        ZkNodeService proxy = (ZkNodeService)Proxy
                .newProxyInstance(RetryZkNodeService.class.getClassLoader(),
                        baseClass.getInterfaces(), retry);
        return proxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The counter is local, so each proxied call gets its own retry budget.
        int tryCount = 0;
        while (true) {
            try {
                // method.invoke wraps anything the target throws in InvocationTargetException. The
                // branches below unwrap it, so callers see the original KeeperException.
                Object res = method.invoke(zkNodeService, args);
                return res;
            } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
                // The four ZooKeeper results checked here describe the node itself, so they are
                // thrown unwrapped on the first attempt without any retry.
                if (e instanceof InvocationTargetException && // 节点已存在不用重试
                        (((InvocationTargetException)e).getTargetException() instanceof KeeperException.NodeExistsException)) {
                    throw ((InvocationTargetException)e).getTargetException();
                } else if (e instanceof InvocationTargetException && // 节点不存在不用重试
                        (((InvocationTargetException)e).getTargetException() instanceof KeeperException.NoNodeException)) {
                    throw ((InvocationTargetException)e).getTargetException();
                } else if (e instanceof InvocationTargetException && // 节点数量限制不用重试
                        (((InvocationTargetException)e).getTargetException() instanceof KeeperException.NumberQuotaExceedException)) {
                    throw ((InvocationTargetException)e).getTargetException();
                } else if (e instanceof InvocationTargetException && // 节点大小限制不用重试
                        (((InvocationTargetException)e).getTargetException() instanceof KeeperException.ByteQuotaExceedException)) {
                    throw ((InvocationTargetException)e).getTargetException();
                } else {
                    // Other failures are rethrown unwrapped, as the service threw them, and only
                    // after maxRetry attempts; with maxRetry 3 the call runs at most three times,
                    // sleeping twice. A maxRetry of 0 or 1 allows a single attempt.
                    Throwable causeException = e instanceof InvocationTargetException
                            ? ((InvocationTargetException) e).getTargetException() : e;
                    LOG.error(method.getName() + " run failed " + (tryCount + 1), e);
                    tryCount++;
                    if (tryCount >= maxRetry) {
                        throw causeException;
                    }
                    LOG.info("zkNodeService connect zk failed. attempting to try reconnect ( {} of {} ) after {} ms",
                            tryCount, maxRetry, retryInterval);
                    // If the thread is interrupted, the InterruptedException leaves invoke and
                    // ends the retries.
                    Thread.sleep(retryInterval);
                    //重置zk连接
                    ((ZkNodeServiceImpl)zkNodeService).cleanAndRestZkClient();
                }
            }
        }
    }
}
