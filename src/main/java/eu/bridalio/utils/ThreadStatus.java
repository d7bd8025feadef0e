/*
 * Holds one thread-state code guarded by this object's monitor. Every setter calls notifyAll, so
 * threads blocked in waitOnStatus wake and re-check the state.
 */
package eu.bridalio.utils;

/**
 * Represents status of a threaded object.
 *
 */
public class ThreadStatus {
	public static final int ACTIVATED = 0;

	public static final int RUNNING = 1;

	public static final int STOPPED = 2;

	public static final int STOPPING = 4;

	private int status = ACTIVATED;

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setRunning() {
		status = RUNNING;
		notifyAll();
	}

	public synchronized boolean isRunning() {
		return status == RUNNING;
	}

	public synchronized void setStopped() {
		status = STOPPED;
		notifyAll();
	}

	public synchronized boolean isStopped() {
		return status == STOPPED;
	}

	/**
	 * Set the status to STOPPING. No wait for a status change.
	 */
	public synchronized void setStopping() {
		status = STOPPING;
		notifyAll();
	}

	public synchronized void waitOnStatus(int status) throws InterruptedException {
		// The loop re-checks after every wakeup and returns at once if the target state is already
		// set; an interrupt ends the wait with InterruptedException.
		while (getStatus() != status) {
			wait();
		}
	}

}
