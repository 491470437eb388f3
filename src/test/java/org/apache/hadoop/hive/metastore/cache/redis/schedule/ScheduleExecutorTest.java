/*
 * Drives ScheduleExecutor with every-second cron tasks. It checks that a task with an invalid
 * expression never runs and that a run which throws does not stop later runs.
 */
package org.apache.hadoop.hive.metastore.cache.redis.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScheduleExecutorTest {

    @Test
    public void runsACronTaskRepeatedlyAndSkipsAnInvalidOne() throws Exception {
        CountDownLatch runs = new CountDownLatch(2);
        AtomicInteger invalidRuns = new AtomicInteger();
        ScheduleExecutor executor = ScheduleExecutor.getInstance();

        executor.addTask(new ScheduleCronTask("not a cron expression", invalidRuns::incrementAndGet));
        executor.addTask(new ScheduleCronTask("* * * * * *", runs::countDown));
        executor.start();

        // Two countdowns need two runs, about two seconds at one run per second, so ten seconds
        // leaves a wide margin.
        assertTrue(runs.await(10, TimeUnit.SECONDS));
        assertEquals(0, invalidRuns.get());
    }

    @Test
    public void runsATaskAgainAfterARunThatThrew() throws Exception {
        CountDownLatch runs = new CountDownLatch(2);
        ScheduleExecutor executor = ScheduleExecutor.getInstance();

        executor.addTask(new ScheduleCronTask("* * * * * *", () -> {
            runs.countDown();
            // A count of 1 means this is the first run, so only that run throws; the latch
            // reaching zero then proves a second run followed it.
            if (runs.getCount() == 1) {
                throw new IllegalStateException("first run fails");
            }
        }));
        executor.start();

        assertTrue(runs.await(10, TimeUnit.SECONDS));
    }
}
