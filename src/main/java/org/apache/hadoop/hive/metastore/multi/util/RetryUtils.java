/*
 * Calls the subclass's run until it returns true or the retries run out, sleeping a fixed interval
 * between attempts. An exception thrown by run counts as a failed attempt.
 */
package org.apache.hadoop.hive.metastore.multi.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link #run()} until it succeeds or the retry limit is reached.
 */
public abstract class RetryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryUtils.class);

    private int retryTimes;
    private long retryInterval;

    public RetryUtils(int tryTimes,long retryInterval){
        this.retryTimes = tryTimes;
        this.retryInterval = retryInterval;
    }

    public boolean doWithRetry(){
        boolean result = false;
        int num = 0;
        // The first attempt is not a retry, so retryTimes 2 allows up to three run calls and two
        // sleeps, and zero or a negative count allows one call.
        while(!result){
            try{
                result = run();
            }catch (Exception e){
                LOGGER.error("Do with retry failed, e:",e);
            }
            if(result){
                continue;
            }else if(retryTimes > num){
                num ++;
                LOGGER.info("will retry again after {} ms (attempt {} of {})",retryInterval, num, retryTimes);
                try {
                    // An interrupted sleep is only logged, and the loop goes on to the next
                    // attempt.
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    LOGGER.error("Do with retry failed, e:",e);
                }
            }else {
                break;
            }
        }

        if (!result){
            // num counts the retries made, so this reports retryTimes after the limit is used up.
            LOGGER.error("Do with retry failed, total retry times:{}",num);
        }

        return result;
    }

    protected abstract boolean run();
}
