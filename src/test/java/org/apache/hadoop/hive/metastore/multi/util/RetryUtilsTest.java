/*
 * Checks that doWithRetry calls run until it returns true and gives up after three calls when the
 * first constructor argument is 2. A thrown exception counts the same as a false result.
 */
package org.apache.hadoop.hive.metastore.multi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryUtilsTest {

    private static RetryUtils retry(AtomicInteger calls, int succeedOnCall, boolean throwing) {
        return new RetryUtils(2, 1) {
            @Override
            protected boolean run() {
                int call = calls.incrementAndGet();
                if (throwing) {
                    throw new IllegalStateException("call " + call);
                }
                // succeedOnCall -1 never matches, because call counts start at 1, so that run
                // fails every time.
                return call == succeedOnCall;
            }
        };
    }

    @Test
    public void retriesUntilTheRunSucceeds() {
        AtomicInteger calls = new AtomicInteger();

        // Succeeding on call 3 uses the last allowed call: the first call plus 2 retries.
        assertTrue(retry(calls, 3, false).doWithRetry());
        assertEquals(3, calls.get());
    }

    @Test
    public void givesUpAfterRetryTimesPlusOneCalls() {
        AtomicInteger failing = new AtomicInteger();
        AtomicInteger throwing = new AtomicInteger();

        assertFalse(retry(failing, -1, false).doWithRetry());
        assertFalse(retry(throwing, -1, true).doWithRetry());
        assertEquals(3, failing.get());
        assertEquals(3, throwing.get());
    }
}
