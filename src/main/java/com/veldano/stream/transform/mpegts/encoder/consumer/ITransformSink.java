/*
 * Declares a consumer of muxed transport-stream bytes with timing flags, exposing its playlist and
 * index.
 */
package com.veldano.stream.transform.mpegts.encoder.consumer;

import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;

public interface ITransformSink {
	
    public double output(byte[] data, double timestamp, boolean splitPID, boolean isVideo, boolean isAAC);
    
    public TSPlaylist getPlaylist();
    
    public long getIndex();

}
