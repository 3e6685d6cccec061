package com.veldano.stream.transform.mpegts.encoder;

import java.util.Arrays;

/**
 * The packet bytes are copied in the constructor, so later changes to the caller's array do not
 * reach the queue. A null rawData throws NullPointerException.
 */
final class QueuedPacket {
	
    /**
     * The owning instance.
     */
    final ContainerWriterTS owner;
    
    /**
     * Packet timestamp.
     */
    final long timestamp;

    /**
     * Is the packet a keyframe.
     */
    final boolean keyFrame;

    /**
     * Packet data.
     */
    final byte[] data;
    
    /**
     * Packet channel.
     */
    final int channel;
    
    /**
     * Constructs a new QueuedPacket.
     * @param owner
     * @param timestamp
     * @param keyframe
     * @param rawData
     * @param channel
     */
    QueuedPacket(ContainerWriterTS owner, long timestamp, boolean keyframe, byte[] rawData, int channel) {
    	this.owner = owner;
    	this.timestamp = timestamp;
    	this.keyFrame = keyframe;
    	// copy the data
    	this.data = Arrays.copyOf(rawData, rawData.length);
    	// grab the channel
    	this.channel = channel;
    }
	
}
