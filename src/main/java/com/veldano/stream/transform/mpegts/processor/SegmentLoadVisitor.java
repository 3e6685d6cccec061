/*
 * File-tree visitor that reads each visited file as one serialized TSStreamSegment, appends it to
 * a caller-supplied list and passes it with its path to the processor's playlist writeSegment. A
 * list of visited names skips repeats within one walk, and the processor's logger and playlist are
 * read directly from its package-level fields.
 */
package com.veldano.stream.transform.mpegts.processor;

import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSStreamSegment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

class SegmentLoadVisitor extends SimpleFileVisitor<Path> {
	
	/**
	 * Holds getFileName().toFile().getAbsolutePath() values, which resolve only the bare file name
	 * against the working directory, so two files with the same name in different directories
	 * count as one.
	 */
	List<String> visitedPaths = new ArrayList<>();
	
	final VODFilePostProcessor processor;
	
	/**
	 * Filled in the order the walk visits files; it is not sorted here.
	 */
	final List<TSStreamSegment> segments;
	
	SegmentLoadVisitor(VODFilePostProcessor processor, List<TSStreamSegment> segments) {
		this.processor = processor;
		this.segments = segments;
	}

	public FileVisitResult loadSegment(Path file, BasicFileAttributes attrs) throws IOException {
		if (visitedPaths.contains(file.getFileName().toFile().getAbsolutePath())) {
		    if (processor.logger.isDebugEnabled()) {
			    processor.logger.debug("revisted ");
            }
			return FileVisitResult.CONTINUE;
		}
		if (processor.logger.isDebugEnabled()) {
		    processor.logger.debug("visting {} ", file.getFileName().toFile().getAbsolutePath());	
        }
		visitedPaths.add(file.getFileName().toFile().getAbsolutePath());
		TSStreamSegment entry = null;		
		// An IOException here leaves visitFile and ends the file walk. A ClassNotFoundException is
		// logged and the walk goes on, with entry still null in the message. The file is closed
		// either way.
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file, StandardOpenOption.READ))) {
            entry = (TSStreamSegment) in.readObject();
            segments.add(entry);
            // The segment is added to the list before this write, so it stays listed even if the
            // write throws.
            processor.playlist.writeSegment(file, entry);
		} catch (ClassNotFoundException e) {
			processor.logger.warn("Exception loading segment: {}", entry, e);
		}
		return FileVisitResult.CONTINUE;
	}	

	/** {@inheritDoc} */
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		return loadSegment(file, attrs);
	}

}
