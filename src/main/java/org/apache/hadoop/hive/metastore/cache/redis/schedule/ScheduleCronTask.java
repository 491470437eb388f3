/*
 * Schedules a task from a Spring cron expression. nextDate asks CronSequenceGenerator for the
 * first fire time after the current moment. executeTask runs the wrapped Runnable on the calling
 * thread.
 */
package org.apache.hadoop.hive.metastore.cache.redis.schedule;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronSequenceGenerator;

/**
 * 基于CRON表达式的定时
 */
public class ScheduleCronTask implements ScheduleTask {
    private CronSequenceGenerator cronSequenceGenerator;
    private Runnable execTask;
    private static final Logger LOG = LoggerFactory.getLogger(ScheduleCronTask.class.getName());

    public ScheduleCronTask(String cronExpression, Runnable execTask) {
        if (execTask == null) {
            throw new RuntimeException("execTask cannot be null");
        }
        // A blank or invalid expression is only logged and both fields stay null. nextDate then
        // throws, so ScheduleExecutor.addTask logs the error and drops the task.
        if (validCronExpression(cronExpression)) {
            this.cronSequenceGenerator = new CronSequenceGenerator(cronExpression);
            this.execTask = execTask;
        } else {
            LOG.error("cron expression is not valid: {}", cronExpression);
        }
    }

    private boolean validCronExpression(String cronExpression) {
        if (StringUtils.isBlank(cronExpression)) {
            return false;
        }
        return CronSequenceGenerator.isValidExpression(cronExpression);
    }

    @Override
    public void executeTask() {
        this.execTask.run();
    }

    @Override
    public Date nextDate() {
        if (cronSequenceGenerator == null) {
            throw new RuntimeException("cannot get next exec time");
        }
        // Computed from now on every call, so a run that overruns a slot skips ahead to the
        // following one.
        return cronSequenceGenerator.next(new Date());
    }
}
