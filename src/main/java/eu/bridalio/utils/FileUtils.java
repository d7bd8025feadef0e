/*
 * Static helpers for files: recursive and prefix-filtered deletion, prefix-matched listing,
 * reading a URL's whole content into memory, logging a directory's entries, clearing ".sqjob" and
 * ".tmp" entries from the JVM temp directory, and splitting a name at its last dot. The methods
 * keep no state and mostly stand alone. The list overload of delete calls the recursive
 * single-file delete for each element. Logging goes through Logger, tagged with the SUBSYS name.
 */
package eu.bridalio.utils;

import eu.bridalio.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * File Utils
 */
public class FileUtils {
	/**
	 * Subsystem tag passed with every Logger message written here.
	 */
	private static final String SUBSYS = "FileUtils";

	/**
	 * Deletes a file. If file is directory, all its children files and
	 * directories are deleted as well. The return boolean says if all operations
	 * were successful.
	 * 
	 * @param file
	 *            Object to be deleted
	 * @return true if all operations were successful, false otherwise
	 */
	public static boolean delete(File file) {
		if (file.exists()) {
			boolean result = true;
			// Children are removed first because a directory can only be deleted once it is empty.
			if (file.isDirectory()) {
				File[] fileList = file.listFiles();
				// The loop keeps going after a failed child so as many entries as possible are
				// removed, and result remembers that one failed.
				for (int i = 0; i < fileList.length; i++) {
					if (!delete(fileList[i])) {
						result = false;
					}
				}
			}
			// Short-circuit: if any child failed, deleting the directory itself is not attempted.
			return result && file.delete();
		}
		// A file that does not exist counts as successfully deleted.
		return true;
	}

	/**
	 * Deletes all files in given list.
	 * 
	 * @param files
	 *            list of File objects
	 * @return true if delete is successful for all files
	 */

	public static boolean delete(List files) {
		boolean result = true;
		File file;
		Iterator iterFiles = files.iterator();
		while (iterFiles.hasNext()) {
			// Each element must be a File or the cast throws ClassCastException; a failed delete
			// does not stop the loop.
			file = (File) iterFiles.next();
			if (!FileUtils.delete(file))
				result = false;
		}
		return result;
	}

	/**
	 * removes all files with given prefix from a folder
	 * 
	 * @param pathName
	 * @param fileFilterName
	 * @return boolean
	 */
	public static boolean deleteAll(String pathName, final String fileFilterName) {
		File f = new File(pathName);
		File[] fileList = null;

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Plain case-sensitive prefix test; an empty prefix matches every entry.
				if (name.startsWith(fileFilterName))
					return true;
				else
					return false;
			}
		};

		// Only direct entries are listed, and a matching subdirectory goes through File.delete,
		// which fails unless it is empty.
		fileList = f.listFiles(filter);
		if (fileList == null)
			return !f.exists(); // a missing folder holds nothing to delete
		for (int i = 0; i < fileList.length; i++) {
			// Returns at the first failed delete, so later matches are left in place.
			if (!fileList[i].delete())
				return false;
		}
		return true;
	}

	/**
	 * cleans temp directory. Logs info about any file in that directory
	 */
	public static void cleanTempDirectory() {
		String[] files;
		File tempDir;
		File tempFile;
		String strTempDir;

		Logger.writeMessage(
				"Checking for temp files in " + System.getProperty("java.io.tmpdir"), SUBSYS,
				Logger.INFO);

		tempDir = new File(System.getProperty("java.io.tmpdir"));
		if (tempDir.isDirectory()) {
			strTempDir = System.getProperty("java.io.tmpdir");

			files = tempDir.list();

			for (int i = 0; i < files.length; i++) {
				tempFile = new File(strTempDir, files[i]);
				Logger.writeMessage("File in temp: " + tempFile.getAbsolutePath() + " size: "
						+ tempFile.length(), SUBSYS, Logger.INFO);
				// Suffix test on the absolute path: "a.tmp" is deleted but "a.TMP" is not, and the
				// delete result is ignored.
				if (tempFile.getAbsolutePath().endsWith(".sqjob")
						|| tempFile.getAbsolutePath().endsWith(".tmp")) {
					Logger.writeMessage("Deleting file: " + tempFile.getAbsolutePath() + " size: "
							+ tempFile.length(), SUBSYS, Logger.INFO);
					tempFile.delete();
				}
			}
			Logger.writeMessage("Checking temp folder finished. State after deleting is: ",
					SUBSYS, Logger.INFO);
			// The directory is listed again so the log shows what is left after deletion.
			files = tempDir.list();
			for (int i = 0; i < files.length; i++) {
				tempFile = new File(strTempDir, files[i]);
				Logger.writeMessage("File in temp after delete: " + tempFile.getAbsolutePath()
						+ " size: " + tempFile.length(), SUBSYS, Logger.INFO);
			}
		} else {
			Logger.writeMessage("Temp folder not found!", SUBSYS, Logger.WARNING);
		}
	}

	/**
	 * Reads the stream in 4096-byte chunks until read returns a count of zero or less, holding the
	 * whole content in memory; the stream is closed in finally, and a read error propagates as
	 * IOException.
	 */
	public static byte[] urlToBytes(URL url) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = url.openStream();
			byte[] byteChunk = new byte[4096];
			int n;
			while ((n = is.read(byteChunk)) > 0) {
				baos.write(byteChunk, 0, n);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Returns a new mutable ArrayList of the entries directly inside baseDir whose names start
	 * with fileName, or an empty list when baseDir is not a directory.
	 */
	public static List getFiles(File baseDir, final String fileName) {

		List files = new ArrayList();

		if (baseDir.isDirectory()) {
			File[] fileList = null;

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.startsWith(fileName))
						return true;
					else
						return false;
				}
			};
			fileList = baseDir.listFiles(filter);
			files = new ArrayList(Arrays.asList(fileList));
		}
		return files;
	}

	public static void dumpDirectory(File dir) {
		File[] accFiles;
		File f;
		accFiles = dir.listFiles();
		// listFiles gives null when dir is not a directory or cannot be read.
		if (accFiles == null) {
			Logger.writeMessage("Unable to get list of files in directory " + dir, SUBSYS, Logger.ERROR);
			return;
		}
		StringBuffer dumpBuf = new StringBuffer();
		for (int i = 0; i < accFiles.length; i++) {
			f = accFiles[i];
			dumpBuf.append("\n");
			dumpBuf.append(f.getName());
			dumpBuf.append(" | ");
			dumpBuf.append(f.length());
			dumpBuf.append(" | ");
			// Each entry adds a line "name | size | last-modified date", and the whole listing is
			// logged as one DEBUG message.
			dumpBuf.append(new Date(f.lastModified()));
		}
		Logger.writeMessage("Content of " + dir + dumpBuf.toString(), SUBSYS, Logger.DEBUG);
	}
	
	public static String getFileNameWithoutExtension(String name){
		// Cuts at the last dot: "report.tar.gz" gives "report.tar", ".profile" gives "", and a
		// name without a dot comes back unchanged.
		int dot = name.lastIndexOf(".");
		return dot == -1 ? name : name.substring(0, dot);
	}
	
	public static String getFileNameExtension(String name){
		int dot = name.lastIndexOf(".");
		// The extension keeps its dot: "report.tar.gz" gives ".gz", and a name without a dot gives
		// "".
		return dot == -1 ? "" : name.substring(dot);
	}

}
