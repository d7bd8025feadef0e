/*
 * Checks AutoTask's timer: startTimer runs the task at once and then periodically, stopTimer stops
 * it, and after cleanup it stays inactive. A run that throws must not stop the task from running
 * again.
 */
package com.bridalio.safeq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AutoTaskTest {

	@Test
	public void runsAtOnceAndPeriodicallyUntilStoppedAndNotAfterCleanup() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		// The 1500 ms sleep below has to span the first run plus exactly one period, since the
		// assertion expects two runs.
		AutoTask task = new AutoTask(runs::incrementAndGet, 0, "AutoTaskTest", 1);
		task.startTimer();
		assertTrue(task.isActive());
		Thread.sleep(1500);
		task.stopTimer();
		assertFalse(task.isActive());
		int counted = runs.get();
		assertEquals("at start and after one period", 2, counted);

		// After cleanup, startTimer must neither activate the task nor run it again, so the count
		// stays as it was.
		task.cleanup();
		task.startTimer();
		Thread.sleep(300);
		assertFalse("a cleaned up task starts no more", task.isActive());
		assertEquals(counted, runs.get());
	}

	@Test
	public void aTaskThatThrowsOnceKeepsTheTimer() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		AutoTask task = new AutoTask(() -> {
			if (runs.incrementAndGet() == 1) {
				throw new IllegalStateException("first run fails");
			}
		}, 0, "AutoTaskTest");
		task.startTimer();
		Thread.sleep(300);
		// The first run threw; calling startTimer again must still run the task, for exactly two
		// runs in all.
		task.startTimer();
		Thread.sleep(300);
		assertEquals("the timer runs the task again", 2, runs.get());
		task.cleanup();
	}
}
