package org.apache.hadoop.hive.metastore.cache.redis;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisClusterManager;
import org.apache.hadoop.hive.metastore.cache.redis.util.PartitionFilterGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisException;

public class TableCacheMap<V> extends CacheMap<V> {

    private static final Logger LOG = LoggerFactory.getLogger(TableCacheMap.class.getName());
    private static final long serialVersionUID = -4560246768725178571L;
    /**
     * Owning table wrapper; the table name is read from it lazily.
     */
    private RedisSharedCache.TableWrapper tableWrapperRef;
    private String fullTableName;

    TableCacheMap(String prefix, RedisSharedCache.TableWrapper tableWrapperRef) {
        super(prefix);
        this.tableWrapperRef = tableWrapperRef;
    }

    @Override
    public String getPrefix() {
        return JedisClusterManager.getRedisCachePrefix() + prefix + getFullTableName() + prefix;
    }

    private String getFullTableName() {
        if (StringUtils.isEmpty(fullTableName)) {
            Table currentTable = tableWrapperRef.getTable();
            fullTableName = String.format("%s-%s-%s-", currentTable.getCatName(), currentTable.getDbName(),
                    currentTable.getTableName());
        }
        return fullTableName;
    }

    public List<String> listPartitions(PartitionFilterGenerator visitor, int max) {
        List<String> allKeys = new ArrayList<>();
        if (max == 0) {
            return allKeys;
        }
        max = max < 0 ? Integer.MAX_VALUE : max;
        AtomicInteger maxNum = new AtomicInteger(max);
        ExecutorService scanPool = Executors.newFixedThreadPool(
                JedisClusterManager.poolSize,
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("redis-scan-%d").build());
        Set<Map.Entry<String, JedisPool>> JedisPools = JedisClusterManager.getJedisCluster().getClusterNodes().entrySet();
        List<Future<List<String>>> futures = Lists.newLinkedList();
        try {
            for (Map.Entry<String, JedisPool> entry : JedisPools) {
                try (Jedis jedis = entry.getValue().getResource()) {
                    if (jedis.info(RedisCacheConstants.REDIS_INFO_REPLICATION).contains(RedisCacheConstants.REDIS_ROLE_SLAVE)) {
                        continue;
                    }
                    if (maxNum.get() <= 0) {
                        break;
                    }
                    // The scanner takes its own connection from the pool, as this one is returned
                    // when the loop moves on.
                    futures.add(scanPool.submit(new PartitionScanner(cloneOperateNodes(visitor), entry.getValue(), entry.getKey(), getPrefix(), maxNum)));
                }
            }
            for (Future<List<String>> future : futures) {
                List<String> currentList = future.get();
                if (max == Integer.MAX_VALUE) {
                    allKeys.addAll(currentList);
                } else if (max < currentList.size()) {
                    allKeys.addAll(currentList.subList(0, max));
                    break;
                } else {
                    allKeys.addAll(currentList);
                    max -= currentList.size();
                }
            }
            return allKeys;
        } catch (InterruptedException | ExecutionException e) {
            LOG.error("listPartitions failed", e);
            throw new JedisException(e);
        } finally {
            scanPool.shutdownNow();
        }
    }

    private List<PartitionFilterGenerator.OperateNode> cloneOperateNodes(PartitionFilterGenerator visitor) {
        try {
            PartitionFilterGenerator currentVisitor = new PartitionFilterGenerator(visitor.table, visitor.expressionTree, visitor.defaultPartName, visitor.canPushDownIntegral);
            currentVisitor.expressionTree.accept(currentVisitor);
            return currentVisitor.operateList;
        } catch (MetaException e) {
            LOG.error("clone OperateNode failed", e);
            throw new IllegalArgumentException(e);
        }
    }

    static class PartitionScanner implements Callable<List<String>> {

        JedisPool jedisPool;
        List<PartitionFilterGenerator.OperateNode> sqlFilterList;
        ScanParams scanParams;
        AtomicInteger maxNum;
        int partPrefixLength;
        String node;

        public PartitionScanner(List<PartitionFilterGenerator.OperateNode> sqlFilterList, JedisPool jedisPool, String node, String prefix, AtomicInteger maxNum) {
            this.sqlFilterList = sqlFilterList;
            this.jedisPool = jedisPool;
            this.node = node;
            this.maxNum = maxNum;
            this.partPrefixLength = prefix.length();
            scanParams = new ScanParams().match(prefix + "*").count(JedisClusterManager.redisBatchSize);
        }

        @Override
        public List<String> call() throws Exception {
            List<String> parts = new ArrayList<>();
            Jedis jedis = jedisPool.getResource();
            try {
                if (maxNum.get() <= 0) {
                    return parts;
                }
                String scanRet = "0";
                do {
                    ScanResult<String> scan = jedis.scan(scanRet, scanParams);
                    LOG.debug("{} scan start from {}, batch size {}", node, scanRet, JedisClusterManager.redisBatchSize);
                    scanRet = scan.getCursor();
                    List<String> result = scan.getResult();
                    for (String key : result) {
                        String realPart = key.substring(partPrefixLength);
                        List<String> partValues = Arrays.asList(realPart.split("\u0001"));
                        if (PartitionFilterGenerator.processFilter(sqlFilterList, partValues)) {
                            parts.add(realPart);
                        } else {
                            continue;
                        }
                        if (maxNum.decrementAndGet() <= 0) {
                            LOG.info("{} return part size {}", node, parts.size());
                            return parts;
                        }
                    }
                } while (!"0".equals(scanRet));
                LOG.debug("{} filter batch end, current size {}", node, parts.size());
                return parts;
            } finally {
                sqlFilterList = null;
                jedis.close();
            }
        }
    }
}
