/*
 * Logs the start and end of one timed call with a random id that pairs the two lines. beginLog
 * must come before endLog, and one instance times one call at a time because the fields are
 * overwritten.
 */
package org.apache.hadoop.hive.metastore.multi.util;

import com.google.common.base.Joiner;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer Logger
 */
public class TimerLogger {

  private static final Logger LOG = LoggerFactory.getLogger(TimerLogger.class);

  private static final Random RAND_ID = new Random();

  private long startTime;

  private String methodName;

  private String logId;

  /**
   * begin log.
   *
   * @param methodName method name for log.
   * @param msg        other info.
   */
  public void beginLog(String methodName, Object... msg) {
    // The id is drawn from 0 to 99999, so two calls can share an id.
    logId = "t_" + RAND_ID.nextInt(100000);
    LOG.info("Begin Method invoke: {}, logId={}, params={}", methodName, logId, Joiner.on("#")
        .skipNulls().join(msg));
    // The clock starts after the begin line is logged, so logging time is left out of the cost.
    this.startTime = System.currentTimeMillis();
    this.methodName = methodName;
  }


  /**
   * end log.
   */
  public void endLog() {
    long costTime = System.currentTimeMillis() - this.startTime;
    LOG.info("End Method invoke: {}, logId={}, cost time={}ms", methodName, logId, costTime);
  }
}
