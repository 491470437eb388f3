package org.apache.hadoop.hive.metastore.cache.redis.schedule;

import java.util.Date;

/**
 * 定时任务调度接口
 */
public interface ScheduleTask {

    /**
     * 定时任务执行的方法
     */
    public void executeTask();

    /**
     * 获取下次执行任务的时间
     */
    public Date nextDate();
}
