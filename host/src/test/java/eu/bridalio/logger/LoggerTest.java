/*
 * Tests the static Logger against a log file in a new temporary folder. It checks level filtering
 * set through ConfigData and that memory lines appear only when debugMemory is on. It also checks
 * that a full file is swapped to a .1 backup and that files are listed, deleted and released.
 * Because Logger's state is static, each test initializes it before and releases it after.
 */
package eu.bridalio.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.bridalio.intercom.ConfigData;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {

	private File dir;
	private File logFile;

	@Before
	public void startLog() throws Exception {
		dir = Files.createTempDirectory("logger").toFile();
		logFile = new File(dir, "test.log");
		Logger.initialize(dir.getPath(), "test.log", "T", null);
	}

	@After
	public void releaseLog() {
		Logger.release();
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
	}

	@Test
	public void keepsMessagesAtOrAboveTheConfiguredLevelAndMemoryLinesOnlyWithDebugMemory() throws Exception {
		// With logLevel=3, level 2 is dropped. Level 3 is written as WARN and level 4 as ERROR,
		// with the cause's exception.
		Logger.configure(ConfigData.deserialize(new String[] { "sn", "1.0", "/scan", "false", "logLevel=3" }));
		Logger.writeMessage("info line", "Test", 2);
		Logger.writeMessage("warning line", "Test", 3);
		Logger.writeMessage("error line", "Test", 4, new IllegalStateException("the cause"));
		// debugMemory is still off, so this memory line must not appear.
		Logger.logMemory("memory off", "Test");
		Logger.configure(ConfigData.deserialize(new String[] { "sn", "1.0", "/scan", "false", "logLevel=4",
				"debugMemory=true" }));
		// The second configuration turns debugMemory on, so this line is written with its memory
		// figures.
		Logger.logMemory("memory on", "Test");

		String log = log();
		assertFalse(log.contains("info line"));
		assertTrue(log.contains("T WARN [Test] warning line"));
		assertTrue(log.contains("T ERROR [Test] error line"));
		assertTrue(log.contains("IllegalStateException: the cause"));
		assertFalse(log.contains("memory off"));
		assertTrue(log.contains("memory on [memory used"));
	}

	@Test
	public void swapsAFullFileAsideListsAndDeletesTheFiles() throws Exception {
		File backup = new File(dir, "test.log.1");
		Logger.swapIfFull();
		assertFalse("a small file stays", backup.exists());
		assertEquals(logFile.getAbsolutePath(), Logger.getExistingLogFiles());

		StringBuffer line = new StringBuffer();
		for (int i = 0; i < 1000; i++) {
			line.append('x');
		}
		// Writes 1000-character lines until a little over MAX_FILE_SIZE has been written, so the
		// file is over the limit when swapIfFull runs.
		for (long written = 0; written <= Logger.MAX_FILE_SIZE; written += line.length()) {
			Logger.writeMessage(line.toString(), "Test", 4);
		}
		Logger.swapIfFull();

		// The full file became test.log.1 and a new, nearly empty test.log took its place; the
		// list names both, separated by ';'.
		assertTrue(backup.length() > Logger.MAX_FILE_SIZE);
		assertTrue(logFile.length() < 1000);
		assertEquals(logFile.getAbsolutePath() + ";" + backup.getAbsolutePath(), Logger.getExistingLogFiles());

		// deleteFiles removes the backup and empties the current file but keeps it.
		Logger.deleteFiles();
		assertFalse(backup.exists());
		assertEquals(0, logFile.length());
		assertEquals(logFile.getAbsolutePath(), Logger.getExistingLogFiles());
		Logger.release();
		// Once released, no file is in use, which getExistingLogFiles reports as "NONE".
		assertEquals("NONE", Logger.getExistingLogFiles());
	}
}
