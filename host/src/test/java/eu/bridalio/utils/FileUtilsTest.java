/*
 * Checks FileUtils on a temporary directory: listing and deleting files by name prefix, deleting a
 * whole tree, and splitting names at the last dot. Also checks that ThreadStatus lets a waiter
 * return once a worker reaches STOPPED.
 */
package eu.bridalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void findsAndDeletesFilesByPrefixAndWholeTrees() throws Exception {
		File dir = Files.createTempDirectory("fileutils").toFile();
		new File(dir, "job_1.pdf").createNewFile();
		new File(dir, "job_2.pdf").createNewFile();
		new File(dir, "keep.txt").createNewFile();
		File sub = new File(dir, "sub");
		sub.mkdir();
		new File(sub, "inner.txt").createNewFile();

		// Only the two job_ files count; keep.txt and the sub folder are left out, and a plain
		// file given in place of a folder yields an empty list.
		assertEquals(2, FileUtils.getFiles(dir, "job_").size());
		assertEquals(0, FileUtils.getFiles(new File(dir, "keep.txt"), "job_").size());
		assertTrue(FileUtils.deleteAll(dir.getPath(), "job_"));
		assertEquals(0, FileUtils.getFiles(dir, "job_").size());
		assertTrue(new File(dir, "keep.txt").exists());

		// delete removes the tree including sub/inner.txt, and returns true again once the
		// directory no longer exists.
		assertTrue(FileUtils.delete(dir));
		assertFalse(dir.exists());
		assertTrue("a missing file counts as deleted", FileUtils.delete(dir));

		// The split is at the last dot: "report.tar.gz" gives "report.tar", and the extension
		// keeps its dot, ".gz".
		assertEquals("report.tar", FileUtils.getFileNameWithoutExtension("report.tar.gz"));
		assertEquals(".gz", FileUtils.getFileNameExtension("report.tar.gz"));
	}

	@Test
	public void takesAMissingFolderAndNamesWithoutADot() throws Exception {
		File dir = Files.createTempDirectory("fileutils").toFile();
		// A missing folder means nothing to delete, so the result is true.
		assertTrue("nothing to delete", FileUtils.deleteAll(new File(dir, "missing").getPath(), "job_"));
		assertTrue(dir.delete());
		assertEquals("README", FileUtils.getFileNameWithoutExtension("README"));
		assertEquals("", FileUtils.getFileNameExtension("README"));
	}

	@Test
	public void threadStatusWakesTheWaiterOnTheAwaitedStatus() throws Exception {
		final ThreadStatus status = new ThreadStatus();
		Thread worker = new Thread(() -> {
			status.setRunning();
			status.setStopping();
			status.setStopped();
		});
		worker.start();
		// The worker may finish all three transitions before this wait begins; the asserts expect
		// the wait to return in that case as well.
		status.waitOnStatus(ThreadStatus.STOPPED);
		assertTrue(status.isStopped());
		assertFalse(status.isRunning());
	}
}
