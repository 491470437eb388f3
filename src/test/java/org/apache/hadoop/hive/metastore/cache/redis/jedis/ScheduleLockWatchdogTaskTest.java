/*
 * Checks that the lock watchdog schedules its cron task only while the lock reports itself held.
 */
package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hive.metastore.cache.redis.schedule.ScheduleCronTask;
import org.junit.Test;

public class ScheduleLockWatchdogTaskTest {

    @Test
    public void runsTheCronTaskWhileTheLockIsHeldAndStopsOnceReleased() {
        AtomicBoolean held = new AtomicBoolean(true);
        AtomicInteger runs = new AtomicInteger();
        // held::get serves as the ExpirationEntry, so setting held to false stands for the lock
        // being released.
        ScheduleLockWatchdogTask watchdog = new ScheduleLockWatchdogTask(held::get,
                new ScheduleCronTask("* * * * * *", runs::incrementAndGet));

        // The every-second cron expression puts the next run no more than one second from now.
        long delay = watchdog.nextDate().getTime() - new Date().getTime();
        assertTrue("next run in " + delay + " ms", delay > 0 && delay <= 1000);
        watchdog.executeTask();
        assertEquals(1, runs.get());

        // Once the lock is released, nextDate gives null instead of a time.
        held.set(false);
        assertNull(watchdog.nextDate());
    }
}
