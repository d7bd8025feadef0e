/*
 * Lets a thread wait until the Xlet reports that accounting is finished. isAccepted accepts only
 * the exact message ACC_PROCESSED, and consume sets a volatile flag seen by the waiting thread.
 * waitForXlet polls that flag every 200 ms for at most one minute. The flag is never reset, so
 * after one message every later wait returns at once.
 */
package eu.bridalio.accounting;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;
import eu.bridalio.net.MessageConsumer;

/**
 * Allows to monitor if Xlet has finished accounting.
 */
public class AccountingStateMonitor implements MessageConsumer {
    private final Log log = LoggerFactory.getLogger(this);
    private static final long MAX_WAITING_TIME_MILLIS = 60_000; //wait max one minute
    private volatile boolean messageArrived = false;

    public void waitForXlet() {
        log.info("Waiting for Xlet to finish accounting");
        try {
            long waitingStartedAt = System.currentTimeMillis();
            while (!messageArrived && System.currentTimeMillis() - waitingStartedAt < MAX_WAITING_TIME_MILLIS) {
                Thread.sleep(200);
            }
            log.info("Waiting for Xlet has finished after [" + (System.currentTimeMillis() - waitingStartedAt) + "] milliseconds");

        } catch (InterruptedException e) {
            log.info("Thread has been interrupted while waiting for Xlet");
            // The interrupt status is restored so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }


    }

    @Override
    public void consume(String message) {
        log.debug("Accounting message from Xlet have arrived");
        messageArrived = true;
    }

    @Override
    public boolean isAccepted(String message) {
        return "ACC_PROCESSED".equals(message);
    }
}
