package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.util.Date;

import org.apache.hadoop.hive.metastore.cache.redis.schedule.ScheduleTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a scheduled task repeat only while a lock is held: execution is delegated to cronTask, and
 * nextDate returns null once expirationEntry reports that the lock is gone.
 */
public class ScheduleLockWatchdogTask implements ScheduleTask {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduleLockWatchdogTask.class.getName());
    private ExpirationEntry expirationEntry;
    private ScheduleTask cronTask;

    public ScheduleLockWatchdogTask(ExpirationEntry expirationEntry, ScheduleTask cronTask) {
        this.expirationEntry = expirationEntry;
        this.cronTask = cronTask;
    }

    @Override
    public void executeTask() {
        cronTask.executeTask();
    }

    @Override
    public Date nextDate() {
        if (!expirationEntry.isStillLock()) {
            return null;
        }
        return cronTask.nextDate();
    }
}
