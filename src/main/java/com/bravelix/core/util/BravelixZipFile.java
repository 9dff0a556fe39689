/*
 * Writes one zip of every regular file under a folder, visiting paths in sorted order and naming
 * each entry by its path relative to that folder.
 */
package com.bravelix.core.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BravelixZipFile {

	/**
	 * Zips every file below the folder, named by its path relative to the folder.
	 */
	public static void createZipFile(File folder, File zipFile) throws IOException {
		Path root = folder.toPath();
		try (OutputStream out = Files.newOutputStream(zipFile.toPath());
				ZipOutputStream zip = new ZipOutputStream(out);
				Stream<Path> paths = Files.walk(root)) {
			List<Path> files = paths.filter(Files::isRegularFile).sorted().toList();
			for (Path file : files) {
				// Zip names need forward slashes, so where the separator is a backslash,
				// docs\a.txt is stored as docs/a.txt.
				zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}
