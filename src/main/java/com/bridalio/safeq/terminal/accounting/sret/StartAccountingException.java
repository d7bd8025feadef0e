package com.bridalio.safeq.terminal.accounting.sret;

/**
 * Custom exception for start notifications about job with the replica.
 */
public class StartAccountingException extends Exception {

    public StartAccountingException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause so its stack trace stays available.
     */
    public StartAccountingException(final String message, final Exception cause) {
        super(message, cause);
    }
}
