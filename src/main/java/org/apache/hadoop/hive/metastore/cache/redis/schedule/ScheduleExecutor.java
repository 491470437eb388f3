/*
 * Runs ScheduleTask instances at their nextDate times using process-wide static state: a wait list
 * of time and task entries, one loop thread and a worker pool. addTask appends an entry and
 * signals the loop, and start launches the loop at most once. The loop removes each due entry and
 * hands it to the pool. There the task runs and re-adds itself with its next date, so it repeats
 * until nextDate fails or returns null. Between scans the loop waits until the earliest pending
 * time or a signal.
 */
package org.apache.hadoop.hive.metastore.cache.redis.schedule;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleExecutor.class.getName());
    /**
     * Unordered, so the loop scans the whole list on each pass. CopyOnWriteArrayList lets workers
     * add entries while the loop is reading.
     */
    private static final List<ScheduleModel> waitTasks = new CopyOnWriteArrayList<>();
    private static volatile ExecutorService executorService = null;
    private static volatile ScheduleExecutor scheduleExecutor = null;
    private static final ExecutorService execLoopService = Executors.newSingleThreadExecutor();
    private static volatile boolean isStarted = false;
    private static Lock loopLock = new ReentrantLock();
    /**
     * addTask signals this condition to cut short the loop's timed waits.
     */
    private static Condition loopCondition = loopLock.newCondition();

    // 1s
    private static final long DEFAULT_EMPTY_LOOP_WAIT = 1000;

    private static final int CORE_POOL_SIZE = 8;
    private static final int MAX_POOL_SIZE = 100;
    private static final long KEEP_ALIVE_TIME = 60;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> BLOCKING_QUEUE = new LinkedBlockingQueue<>();


    public static ScheduleExecutor getInstance() {
        if (scheduleExecutor == null) {
            synchronized (ScheduleExecutor.class) {
                if (scheduleExecutor == null) {
                    // The pool is set before the instance is published, so a caller that sees the
                    // instance also sees the pool.
                    executorService = new ThreadPoolExecutor(CORE_POOL_SIZE,
                            MAX_POOL_SIZE,
                            KEEP_ALIVE_TIME,
                            TIME_UNIT,
                            BLOCKING_QUEUE);
                    scheduleExecutor = new ScheduleExecutor();
                }
            }
        }
        return scheduleExecutor;
    }

    private ScheduleExecutor() {
    }

    public ScheduleExecutor addTask(ScheduleTask scheduleTask) {
        Date date;
        try {
            date = scheduleTask.nextDate();
        } catch (Exception e) {
            LOG.error("scheduleTask get nextExecDate failure", e);
            return this;
        }
        // A null date ends the task's schedule, and the task is not queued again.
        if (date == null) {
            return this;
        }
        waitTasks.add(new ScheduleModel(date.getTime(), scheduleTask));
        signalLoop();
        return this;
    }

    private void signalLoop() {
        loopLock.lock();
        try {
            loopCondition.signalAll();
        } finally {
            loopLock.unlock();
        }
    }

    public void start() {
        if (!canStart()) {
            return;
        }
        // The loop never returns, so the single loop thread stays busy for the life of the
        // process.
        execLoopService.submit(this::startExecLoop);
    }

    private void startExecLoop() {
        while (true) {
            long waitTime = -1;
            if (waitTasks.size() != 0) {
                long baseTime = new Date().getTime();
                int waitTaskLength = waitTasks.size();
                for (int index = 0; index < waitTaskLength; index++) {
                    if (waitTasks.get(index).getExecuteTime() <= baseTime) {
                        // remove shifts later entries left, so index and length step back to
                        // recheck the entry now in this slot.
                        ScheduleModel scheduleModel = waitTasks.remove(index);
                        waitTaskLength--;
                        index--;
                        executorService.submit(() -> {
                            try {
                                scheduleModel.getScheduleTask().executeTask();
                            } catch (Exception e) {
                                LOG.error("exec schedule task failure", e);
                            }
                            // add to schedule, also after a failed run
                            ScheduleExecutor.getInstance().addTask(scheduleModel.getScheduleTask());
                        });
                    } else {
                        // Keeps the smallest remaining delay, with -1 meaning none yet. Example:
                        // entries due 500 ms and 2000 ms after baseTime leave waitTime at 500.
                        waitTime = waitTime != -1 && waitTime < (waitTasks.get(index).getExecuteTime() - baseTime) ?
                                waitTime : waitTasks.get(index).getExecuteTime() - baseTime;
                    }
                }
            }
            awaitLoop(waitTime);
        }
    }

    private void awaitLoop(long waitTime) {
        loopLock.lock();
        try {
            // If every entry was handed off, the list is empty and the loop waits here in 1 s
            // slices until a re-added task arrives.
            while (waitTasks.size() == 0) {
                loopCondition.await(DEFAULT_EMPTY_LOOP_WAIT, TimeUnit.MILLISECONDS);
            }
            if (waitTime != -1) {
                // The extra millisecond puts the wake-up just past the due time; with 500 the loop
                // waits 501 ms unless signalled. With -1 and a non-empty list, the loop rescans at
                // once.
                loopCondition.await(waitTime + 1, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // An interrupt is logged and the loop goes on to scan again.
            LOG.error("await thread failure", e);
        } finally {
            loopLock.unlock();
        }
    }

    private boolean canStart() {
        boolean result = false;
        // Returns true only for the first caller, so later calls to start do nothing.
        if (!isStarted) {
            synchronized (this) {
                if (!isStarted) {
                    isStarted = true;
                    result = true;
                }
            }
        }
        return result;
    }
}
