/*
 * Callback that receives the playlist after each segment rollover.
 */
package com.veldano.stream.transform.mpegts.encoder.consumer.m3u8;

public interface INewSegmentListener {

	void onNewSegment(TSPlaylist playlist);
	
}
