/*
 * Static text-file helpers that swallow IOException: the reader returns null, while writing and
 * deleting only log, so callers must check results instead of catching. A file written and read
 * back loses its line-separator style and any trailing newline.
 */
package com.belbelio.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plain text file helpers. Files are read and written in the platform default charset, the
 * same one the FileReader-based readers elsewhere use. Failures are logged, never thrown.
 */
public class FileHelper {

	private static Logger LOG = LogManager.getLogger(FileHelper.class);

	/**
	 * Returns the whole file with its lines joined by "\n", or null when the file does not exist
	 * or cannot be read.
	 */
	public static String readFileByLines(String fileName) {
		File file = new File(fileName);
		// isFile is false both for a missing path and for a directory, so either gives null before
		// a reader is opened.
		if (!file.isFile()) {
			return null;
		}
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Separators go only between lines, so "a\r\nb\n" reads back as "a\nb".
				if (content.length() > 0) {
					content.append("\n");
				}
				content.append(line);
			}
			return content.toString();
		} catch (IOException e) {
			LOG.error("读取文件失败:" + fileName, e);
			return null;
		}
	}

	/**
	 * Writes content to the file, appending when append is true and replacing it otherwise.
	 * Missing parent folders are created.
	 */
	public static void writeFile(String fileName, String content, boolean append) {
		File file = new File(fileName);
		// getAbsoluteFile makes a bare name such as "out.txt" resolve its parent to the working
		// folder instead of null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (Writer writer = new FileWriter(file, append)) {
			// A null content writes nothing; in replace mode the file is still created or
			// truncated to empty.
			writer.write(content == null ? "" : content);
		} catch (IOException e) {
			LOG.error("写入文件失败:" + fileName, e);
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it. A null or missing file is ignored.
	 */
	public static void delFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles returns null for a plain file, so only folders recurse; children are removed
		// first because a non-empty folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFile(child);
			}
		}
		if (!file.delete()) {
			LOG.error("删除文件失败:" + file.getAbsolutePath());
		}
	}
}
