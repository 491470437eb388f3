/*
 * Pairs a task with its next run time in epoch milliseconds; ScheduleExecutor's loop compares that
 * time against now.
 */
package org.apache.hadoop.hive.metastore.cache.redis.schedule;

public class ScheduleModel {
    private long executeTime;
    private ScheduleTask scheduleTask;

    public ScheduleModel(long executeTime, ScheduleTask scheduleTask) {
        this.executeTime = executeTime;
        this.scheduleTask = scheduleTask;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public ScheduleTask getScheduleTask() {
        return scheduleTask;
    }
}
