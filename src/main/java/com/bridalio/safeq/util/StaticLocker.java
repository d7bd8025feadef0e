package com.bridalio.safeq.util;

/**
 * Static globally accessible locker for splitting access to different threads.
 */
public class StaticLocker {
    public static final Object lock = new Object();
}
