/*
 * Cuts the incoming transport-stream bytes into segments by passing them to a TSPlaylist. Each
 * constructor sets the segment count and length and the shared base allocation size, then calls
 * init. When recording is on, the resulting playlist text is written. output records the latest
 * timestamp as programTime, and the remaining methods pass through to the playlist.
 */
package com.veldano.stream.transform.mpegts.encoder.consumer;

import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSStreamSegment;

import org.apache.commons.codec.binary.Hex;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class SegmentationEngine implements ITransformSink {
	
	private static Logger log = Red5LoggerFactory.getLogger(SegmentationEngine.class, "veldano"); 

	private TSPlaylist playlist;
	
	private double programTime = 0.0;

	/**
	 * Binds the playlist to a ProStream, while the other constructor sets an explicit base
	 * directory instead.
	 */
	public SegmentationEngine(String subdir, String name, int segmentCount,
			int segmentLength, boolean record, ProStream stream) {
		log.info("Creating engine, {} items by {} seconds", segmentCount, segmentLength);
		playlist = new TSPlaylist(subdir, name, record);
		playlist.setNumberOfItems(segmentCount);
		playlist.setSegmentLength(segmentLength);
		playlist.setProStream(stream);
		// A static setting, so it applies to every segment: 10 * 1024 * 8 = 81920.
		TSStreamSegment.setBaseAllocationSize(10 * 1024 * 8);
		// Called after all settings are applied so init sees them.
		playlist.init();
		String plst = playlist.getPlaylist();
		if (record) {
			playlist.writePlaylist(plst);
		}
	}

	public SegmentationEngine(String filePath, String subdir, String name, int segmentCount,
			int segmentLength, boolean record) {
		log.info("Creating engine, {} items by {} seconds", segmentCount, segmentLength);
		playlist = new TSPlaylist(subdir, name, record);
		playlist.setNumberOfItems(segmentCount);
		playlist.setSegmentLength(segmentLength);
		TSStreamSegment.setBaseAllocationSize(10 * 1024 * 8);
		log.debug("Base path: {}", filePath);
		playlist.setBaseDirectoryPath(filePath);
		playlist.init();
		String plst = playlist.getPlaylist();
		if (record) {
			playlist.writePlaylist(plst);
		}
	}
	
	/**
	 * Starts a new segment on the playlist.
	 * 
	 * @param newBase
	 */
	public void newSegment(boolean newBase) {
		playlist.newSegment(newBase);
	}
	
	public double output(byte[] data, double timestamp, boolean splitPID, boolean isVideo, boolean isAAC) {
		if (log.isTraceEnabled()) {
			log.trace("output: {}",  Hex.encodeHexString(data));
		}
		// Kept only so getProgramTime can report the last timestamp handed to output.
		programTime = timestamp;
		// isAAC does not mark a discontinuity: AAC packets are continuous with the segment before.
		return playlist.appendPacket(data, timestamp, splitPID, isVideo, false);
	}
	
	public TSPlaylist getPlaylist() {
		return playlist;
	}
	
	public double getProgramTime() {
		return programTime;
	}
	
	public String getName() {
		return playlist.getName();
	}
	
	public String getFullPath() {
		return playlist.getFullPath();
	}

	public void stop() {
		playlist.close();
	}
	
	public void setRecording(boolean record) {
		playlist.setRecording(record);
	}
	
	/**
	 * Returns -1 when there is no playlist, otherwise the playlist's own index.
	 */
	@Override
	public long getIndex() {
		long val = -1;
		if (playlist != null) {
			val = playlist.getIndex();
		}
		return val;
	}
	
	public boolean isDiskWrites() {
		return playlist.isDiskWrites();
	}
	
	public void setVideoBitrate(int bitrate) {
		playlist.setVideoBitrate(bitrate);
	}

}
