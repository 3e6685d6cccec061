package com.veldano.stream.transform.mpegts.encoder.consumer.m3u8;

import com.veldano.stream.transform.mpegts.HLSConfig;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Future;

import org.red5.media.processor.IPostProcessor;

/**
 * Flushes the owner's current segment and final playlist, waits, then releases the segments and
 * runs the configured post processors with it.
 */
class PlaylistCloseTask implements Runnable {
	
	final TSPlaylist owner;
	final long delayMillis;
	
	PlaylistCloseTask(TSPlaylist owner, long delayMillis) {
		this.owner = owner;
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		synchronized (owner.lock) {
			// add existing segment to list
            TSStreamSegment segment = owner.currentSegment.get();
			if (segment != null) {
				// prepare must come before writeSegment so the buffered packets are copied into
				// data.
				segment.prepare();
				//create a unique path with the segment id as part of the name
				try {
					Path path = Paths.get(String.format("%s%s_%d.ts", owner.getDirectoryPath(), owner.name, segment.getId()));
					if (TSPlaylist.logger.isTraceEnabled()) {
						TSPlaylist.logger.trace("Segment path: {}", path.toAbsolutePath());
					}
					// save segment to disk
					owner.writeSegment(path, segment);
					// store the path in the segment
					segment.setPath(path);
					// The path is stored before clear so the listed segment keeps its file
					// location while its bytes are released. The lists are updated only when the
					// write succeeds.
					segment.clear();
					// add our disk segment to the list
					owner.diskSegments.add(segment);
					// add segment to segment map
					owner.segmentMap.put(segment.getId(), segment);
					// add segment to segment list
					owner.segments.add(segment);
				} catch (IOException e) {
					TSPlaylist.logger.error("Error writing segment file", e);
				}
			}
			// make the playlist
			owner.makePlaylist(true);
			TSPlaylist.logger.debug("Pausing to sleep before we finish closing..  {}", (delayMillis));
		}
		// Sleeps outside the lock so other holders of owner.lock are not blocked during the delay.
		// An interrupt ends the wait early and cleanup still continues.
		try {
			// pause before clearing the segments
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			TSPlaylist.logger.warn("Exception during segment cleanup: {}", owner.name, e);
		}		
		// allow the segment buffers to be GC'd
		TSPlaylist.logger.debug("Clearing segments");
		owner.segments.clear();
		for (Map.Entry<Integer, TSStreamSegment> entry : owner.segmentMap.entrySet()) {
			entry.getValue().clear();
		}
		owner.segmentMap.clear();
		TSPlaylist.logger.debug("Done writing out");
		// get hls config
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		if (config != null) {
			LinkedList<Class<IPostProcessor>> classes = config.getWritePostProcessors();
			if (classes != null) {
				// loop through writers
				for(Class<IPostProcessor> clazz : classes) {
					// Post processors run one at a time in configured order. future.get blocks
					// until each finishes, and a failure is logged without stopping the rest.
					try {
						IPostProcessor p = clazz.newInstance();
						p.init(owner);
						long ms = System.currentTimeMillis();
                        TSPlaylist.logger.trace("Task submitted: {}", ms, p);
						// execute in a queue to wait for completion						
			            Future<?> future = MPEGTransformPlugin.submitQueued(p);
			            // wait for file write to complete
						future.get();
                        TSPlaylist.logger.trace("Task completed in {}ms {}", System.currentTimeMillis() - ms, p);
					} catch (Exception e) {
						TSPlaylist.logger.warn("Exception during post process of: {}", owner.name, e);
					}
				}
				
			} else {
				TSPlaylist.logger.debug("No post processors specified in the hls config");
			}			
		} else {
			TSPlaylist.logger.debug("No hls config");
		}
	}
		
}
