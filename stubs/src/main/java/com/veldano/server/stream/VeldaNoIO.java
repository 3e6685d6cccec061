/*
 * Stand-in for the VeldaNo host's stream packet utilities (the host is not served by any
 * registry).
 */
package com.veldano.server.stream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.BaseEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;

public class VeldaNoIO {

	/**
	 * Copies an AudioData, VideoData or Notify with its own data and timestamp, so the copy is
	 * independent of the original's buffer. Other packets are not copied: null.
	 */
	public static IStreamPacket copy(IStreamPacket packet) {
		IoBuffer source = packet.getData().duplicate();
		byte[] bytes = new byte[source.limit()];
		source.rewind();
		source.get(bytes);
		IoBuffer data = IoBuffer.wrap(bytes);
		BaseEvent copy;
		if (packet instanceof AudioData) {
			copy = new AudioData(data);
		} else if (packet instanceof VideoData) {
			copy = new VideoData(data);
		} else if (packet instanceof Notify) {
			Notify notify = new Notify(data);
			notify.setAction(((Notify) packet).getAction());
			copy = notify;
		} else {
			return null;
		}
		copy.setTimestamp(packet.getTimestamp());
		return (IStreamPacket) copy;
	}

}
