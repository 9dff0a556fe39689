package com.bravelix.core.util;

import com.atlassian.confluence.importexport.resource.DownloadResourceManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.bravelix.core.confluence.Confluence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Files in the Confluence home: the plug-in's work folder, and the temp directory from which
 * Confluence serves downloads under /download/temp/.
 */
public class BravelixFile {

	protected static final String WORK_FOLDER = "bravelix";
	protected static final String DOWNLOAD_PATH = "/download/temp/";

	public static void allowUserToDownload(File file) throws IOException {
		((DownloadResourceManager) Confluence.getComponent("downloadResourceManager"))
				.allowDownload(Confluence.getConfluenceUser(), file.getCanonicalFile());
	}

	public static void ensurePathExists(File folder) throws IOException {
		Files.createDirectories(folder.toPath());
	}

	/**
	 * The text after the last dot, or "" when the name has none.
	 */
	public static String fileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public static File getBravelixFile(String name) {
		return new File(new File(getBootstrapManager().getConfluenceHome(), WORK_FOLDER), name);
	}

	protected static BootstrapManager getBootstrapManager() {
		return (BootstrapManager) Confluence.getComponent("bootstrapManager");
	}

	public static File getConfluenceTempDirectoryPath(String name) {
		File temp = getBootstrapManager().getTempDirectory();
		temp.mkdirs();
		return new File(temp, name);
	}

	public static String nameWithoutExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/**
	 * The path under which Confluence serves a file of its temp directory.
	 */
	public static String prepareDownloadPath(String path) throws IOException {
		File temp = getBootstrapManager().getTempDirectory().getCanonicalFile();
		String relative = temp.toPath().relativize(new File(path).getCanonicalFile().toPath()).toString();
		return DOWNLOAD_PATH + relative.replace(File.separatorChar, '/');
	}

	public static List<String> readFileUTF8Lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a file, or a folder with all it holds; a missing one is left alone.
	 */
	public static void removeFile(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
			for (java.nio.file.Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(path);
			}
		}
	}

	public static void write(String data, File file) throws IOException {
		Files.writeString(file.toPath(), data, StandardCharsets.UTF_8);
	}

	public static void writeInputStream(InputStream inputStream, File file) throws IOException {
		try (InputStream in = inputStream) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
