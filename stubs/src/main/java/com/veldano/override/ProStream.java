/*
 * Stand-in for the VeldaNo host's published stream (the host is not served by any registry): a
 * Red5 ClientBroadcastStream, which brings packets, codec detection and pipe events. When it
 * starts publishing it makes and attaches a side stream from every registered factory; when it
 * starts recording it tells them; when it stops it tells its termination listeners, then removes
 * its side streams.
 */
package com.veldano.override;

import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.SideStreamFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.event.IEvent;
import org.red5.server.messaging.AbstractPipe;
import org.red5.server.messaging.IConsumer;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.InMemoryPushPushPipe;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProStream extends ClientBroadcastStream implements IProStream {

	private static final Logger log = LoggerFactory.getLogger(ProStream.class);

	/**
	 * The pipe named in demand events that come from no real subscriber.
	 */
	public static final AbstractPipe NULL_SUBSCRIBER_PIPE = new InMemoryPushPushPipe();

	/**
	 * The consumer named in demand events that come from no real subscriber.
	 */
	public static final IConsumer NULL_CONSUMER = new IConsumer() {
		public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
		}
	};

	private static final List<SideStreamFactory> factories = new CopyOnWriteArrayList<>();

	private final List<ProStreamTerminationEventListener> terminationListeners = new CopyOnWriteArrayList<>();

	private final List<ISideStream> sideStreams = new CopyOnWriteArrayList<>();

	private long videoBytes;

	private long firstVideoTime = -1;

	private long lastVideoTime;

	public static void addSideStreamFactory(SideStreamFactory factory) {
		factories.add(factory);
	}

	public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
		terminationListeners.add(listener);
	}

	@Override
	public void startPublishing() {
		super.startPublishing();
		for (SideStreamFactory factory : factories) {
			try {
				ISideStream sideStream = factory.create(getScope(), getPublishedName(), this);
				if (sideStream != null && sideStream.onAttach(this)) {
					sideStreams.add(sideStream);
				}
			} catch (Exception e) {
				log.warn("Side stream of {} was not made", getPublishedName(), e);
			}
		}
	}

	@Override
	public void saveAs(String name, boolean isAppend) throws IOException {
		super.saveAs(name, isAppend);
		if (isRecording()) {
			for (ISideStream sideStream : sideStreams) {
				sideStream.onRecord(name, true);
			}
		}
	}

	@Override
	public void stop() {
		super.stop();
		for (ProStreamTerminationEventListener listener : terminationListeners) {
			listener.streamStopped(this);
		}
		for (ISideStream sideStream : sideStreams) {
			sideStream.onRemove();
		}
		sideStreams.clear();
	}

	@Override
	public void dispatchEvent(IEvent event) {
		if (event instanceof VideoData && ((VideoData) event).getData() != null) {
			VideoData video = (VideoData) event;
			videoBytes += video.getData().limit();
			if (firstVideoTime < 0) {
				firstVideoTime = video.getTimestamp();
			}
			lastVideoTime = video.getTimestamp();
		}
		super.dispatchEvent(event);
	}

	/**
	 * The measured video bitrate in bits per second, 0 before a second of video was seen.
	 */
	public double getAverageVideoBitrate() {
		long millis = lastVideoTime - firstVideoTime;
		if (firstVideoTime < 0 || millis < 1000) {
			return 0;
		}
		return videoBytes * 8000.0 / millis;
	}

}
