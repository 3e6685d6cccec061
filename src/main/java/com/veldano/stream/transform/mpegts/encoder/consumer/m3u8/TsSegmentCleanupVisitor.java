/*
 * Deletes, during a file-tree walk, only the files whose name contains ".ts" and whose part before
 * the last underscore equals the playlist's name; everything else is kept and the walk always
 * continues.
 */
package com.veldano.stream.transform.mpegts.encoder.consumer.m3u8;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class TsSegmentCleanupVisitor extends SimpleFileVisitor<Path> {
	
	final TSPlaylist playlist;
	
	TsSegmentCleanupVisitor(TSPlaylist playlist) {
		this.playlist = playlist;
	}
	
	public FileVisitResult deleteMatchingSegment(Path file, BasicFileAttributes attrs) throws IOException {
		TSPlaylist.logger.debug("visiting {}", file);
		if (!file.toFile().isDirectory()) {
			String name = file.toFile().getName();
			// A result greater than zero needs an underscore after the first character, so a name
			// like "_1.ts" is skipped.
			if(name.contains(".ts") && name.lastIndexOf("_") > 0) {
				TSPlaylist.logger.debug("lets examine {} with our {}", name, playlist.name);
				// get the part before the Id bit
				String segNamePart = name.substring(0, name.lastIndexOf("_"));			
				// For the name "live", "live_12.ts" gives "live" and is deleted, while
				// "live_hd_3.ts" gives "live_hd" and is kept.
				if(playlist.name.equals(segNamePart)) {
					if (!file.toFile().delete()) {
						TSPlaylist.logger.debug("could not remove ts file {}", file.toFile().toString());		
					} else {
						TSPlaylist.logger.debug("removed {} ", segNamePart);
					}
				}
			}
		}
		return FileVisitResult.CONTINUE;
	}

	/** {@inheritDoc} */
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		return deleteMatchingSegment(file, attrs);
	}
	
}
