/*
 * Post processor that, once the playlist has stopped recording, deletes the segment files in its
 * disk-write queue and then its <name>.m3u8 file; init must run first with the playlist as first
 * argument.
 */
package com.veldano.stream.transform.mpegts.processor;

import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSStreamSegment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.media.processor.IPostProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentCleanupPostProcessor implements IPostProcessor {
	
	private Logger logger = LoggerFactory.getLogger(SegmentCleanupPostProcessor.class);
	
	private TSPlaylist playlist;
	
	/** {@inheritDoc} */
    @Override
    public void init(Object... args) {
    	// Only the first argument is read, and it must be a TSPlaylist or the cast throws.
    	playlist = (TSPlaylist) args[0];
    }
    
	@Override
	public void run() {
		// only continue if we are not recording
		if (playlist.isRecording()) {
		    // While recording, nothing is removed.
		    return;
		}
		logger.info("Running segmentation cleanup");
		ConcurrentLinkedQueue<TSStreamSegment> diskWrites = playlist.getDiskWrites();
		logger.debug("Cleaning up hls files {}", diskWrites.size());
        // clear only the written segments
		for (TSStreamSegment segment : diskWrites) {
			try {
		        // A file that is already gone is a no-op; an I/O failure on one file is logged and
		        // the loop moves on.
		        Files.deleteIfExists(segment.getPath());
			} catch (IOException e) {
				// dont worry if we dont get one or more guys in the list
				logger.warn("Exception deleting segment file: {}", segment.getPath().toAbsolutePath(), e);
			}
		}
		// The queue is emptied even for files that failed to delete, so a later pass over it does
		// not see them.
		diskWrites.clear();
		Path outputFile = null;
		// delete playlist file
		try {
			// The directory path is joined straight to the name, e.g. "/hls/" and "live" give
			// "/hls/live.m3u8", so it needs a trailing separator.
			outputFile = Paths.get(String.format("%s%s.m3u8", playlist.getDirectoryPath(), playlist.getName()));
			Files.deleteIfExists(outputFile);
		} catch (IOException e) {
			logger.warn("Exception deleting playlist file: {}", outputFile.toAbsolutePath(), e);
		}
	}

}
