/*
 * Captures the messages TimerLogger writes and checks that beginLog and endLog emit a matching
 * pair with one shared logId. An in-memory appender is attached to TimerLogger's log4j core logger
 * before the calls. It is removed in finally, so later tests do not inherit it.
 */
package org.apache.hadoop.hive.metastore.multi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

public class TimerLoggerTest {

    @Test
    public void logsBeginAndEndWithTheSameLogId() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // CopyOnWriteArrayList lets append add lines from any logging thread while the test reads
        // the list.
        AbstractAppender appender = new AbstractAppender("lines", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(TimerLogger.class);
        logger.addAppender(appender);
        // Forcing INFO keeps the test configuration's level from filtering out the two messages.
        logger.setLevel(Level.INFO);
        try {
            TimerLogger timer = new TimerLogger();
            // The null parameter leaves no trace in the message: params joins db1 and tbl1 with
            // '#' as db1#tbl1.
            timer.beginLog("getTable", "db1", null, "tbl1");
            timer.endLog();
        } finally {
            logger.removeAppender(appender);
        }

        assertEquals(lines.toString(), 2, lines.size());
        // group(1) captures the t_-prefixed id, so the end message must repeat exactly the same
        // id.
        Matcher begin = Pattern.compile("Begin Method invoke: getTable, logId=(t_\\d+), params=db1#tbl1")
                .matcher(lines.get(0));
        assertTrue(lines.get(0), begin.matches());
        assertTrue(lines.get(1), lines.get(1).matches(
                "End Method invoke: getTable, logId=" + begin.group(1) + ", cost time=\\d+ms"));
    }
}
