/*
 * Deletes every non-directory entry a file-tree walk visits, logs whether each delete worked, and
 * always lets the walk continue; the playlist it holds is used only as the home of the shared
 * logger.
 */
package com.veldano.stream.transform.mpegts.encoder.consumer.m3u8;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class FileDeleteVisitor extends SimpleFileVisitor<Path> {
	
	final TSPlaylist playlist;
	
	FileDeleteVisitor(TSPlaylist playlist) {
		this.playlist = playlist;
	}
	
	public FileVisitResult deleteFile(Path file, BasicFileAttributes attrs) throws IOException {
		TSPlaylist.logger.debug("File Visit Result. {}", file.toAbsolutePath().toString());
		// Directories are left in place; only other entries are deleted.
		if (!file.toFile().isDirectory()) {
			// A failed delete is only logged, not thrown, so one stuck file does not end the walk.
			if (!file.toFile().delete()) {
				TSPlaylist.logger.warn("Could not remove file. {}", file.toAbsolutePath().toString());		
			} else {
				TSPlaylist.logger.debug("Removed {} ", file.toFile().getAbsolutePath());
			} 
		}
		return FileVisitResult.CONTINUE;
	}

	/** {@inheritDoc} */
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		return deleteFile(file, attrs);
	}

}
