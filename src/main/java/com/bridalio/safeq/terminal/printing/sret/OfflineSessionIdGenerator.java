package com.bridalio.safeq.terminal.printing.sret;

/**
 * Generates ids for offline print sessions from a counter seeded by the current time.
 */
public class OfflineSessionIdGenerator {

    private static OfflineSessionIdGenerator instance;

    private long printIdCounter;

    public OfflineSessionIdGenerator() {
        initializeIdCounter();
    }

    /**
     * Looks for an unique printIdCounter.
     *
     * @return unique id
     */
    public String generateUnique() {
        String result = null;
        while (result == null) {
            // Ids stay at most 7 digits; past 9999999 the counter is reseeded from the clock and
            // the loop increments again.
            printIdCounter++;
            if (printIdCounter > 9999999) {
                initializeIdCounter();
                // counter was reseeded, next loop iteration produces the id
            } else {
                result = String.valueOf(printIdCounter);
            }
        }
        return result;
    }

    public static OfflineSessionIdGenerator getInstance() {
        if (instance == null) {
            instance = new OfflineSessionIdGenerator();
        }

        return instance;
    }

    private void initializeIdCounter() {
        // e.g. 1700000012345 ms gives 12345, so the next id is 12346.
        this.printIdCounter = System.currentTimeMillis() % 10000000; // last 7 digits of the current time
    }
}
