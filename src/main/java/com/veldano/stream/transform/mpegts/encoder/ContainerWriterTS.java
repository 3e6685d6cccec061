package com.veldano.stream.transform.mpegts.encoder;

import com.veldano.cluster.streams.Provision;
import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;
import com.veldano.stream.transform.mpegts.encoder.consumer.SegmentationEngine;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.object.Deserializer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;

/**
 * Writes the packets of a published stream as 188-byte MPEG-TS packets to its SegmentationEngine:
 * PAT and PMT at the start of each segment, H.264 in Annex B form on PID 256 and AAC (ADTS) or
 * MP3 on PID 257, with PTS, DTS, PCR and continuity counters. Packets are queued in the MuxMaster
 * and written by a ContainerWriterWorker once the writer is activated.
 */
public class ContainerWriterTS implements IStreamListener {

	static Logger log = Red5LoggerFactory.getLogger(ContainerWriterTS.class, "veldano");

	static final int PMT_PID = 0x1000;

	static final int VIDEO_PID = 256;

	static final int AUDIO_PID = 257;

	/**
	 * PTS and DTS run this far ahead of the PCR, so a decoder has time to buffer.
	 */
	static final long PTS_OFFSET = 700 * 90;

	private static final byte[] START_CODE = { 0, 0, 0, 1 };

	private static final byte[] ACCESS_UNIT_DELIMITER = { 0, 0, 0, 1, 9, (byte) 0xf0 };

	final SegmentationEngine engine;

	final int itemLength;

	final double itemThreshold;

	final ProStream stream;

	final MuxMaster packetQueue;

	final VidAccessUnitSignaler signaler = new VidAccessUnitSignaler();

	private String contextPath;

	private String publishName;

	private Future<?> worker;

	// state shared with the ContainerWriterWorker
	volatile boolean receivedPackets;

	volatile long lastPacketTime;

	long lastVideoTimestamp;

	long lastAudioTimestamp;

	long estimatedTime;

	volatile boolean hasVideo;

	volatile boolean hasAudio;

	volatile boolean stopped;

	// FLV sound format of the published audio
	private volatile int audioFormat = -1;

	// muxer state, used by the worker thread only
	private final int[] continuity = new int[0x2000];

	private boolean pmtVideo;

	private boolean pmtAudio;

	private byte audioStreamType = TSStreamType.MPEG_TS_STREAM_TYPE_AUDIO_AAC_ADTS;

	private int pmtVersion;

	private boolean tablesDirty = true;

	private double segmentStart = -1;

	private boolean splitRequested;

	private byte[] sps;

	private byte[] pps;

	private int nalLengthSize = 4;

	private int aacObjectType = 2;

	private int aacFrequencyIndex = 4;

	private int aacChannels = 2;

	public ContainerWriterTS(SegmentationEngine engine, int itemLength, double itemThreshold, ProStream stream) {
		this.engine = engine;
		this.itemLength = itemLength;
		this.itemThreshold = itemThreshold;
		this.stream = stream;
		this.packetQueue = new MuxMaster(stream);
	}

	public void setContext(String contextPath, String publishName) {
		this.contextPath = contextPath;
		this.publishName = publishName;
	}

	/**
	 * The provision the host holds for this stream, null when it is not provisioned.
	 */
	public Provision getProvision() {
		if (contextPath == null) {
			return null;
		}
		return Provision.getProvision(contextPath, publishName);
	}

	public int getProvisionLevel() {
		Provision provision = getProvision();
		return provision == null ? 0 : provision.getLevel();
	}

	public MuxMaster getMuxer() {
		return packetQueue;
	}

	@Override
	public void packetReceived(IBroadcastStream broadcastStream, IStreamPacket packet) {
		lastPacketTime = System.currentTimeMillis();
		receivedPackets = true;
		if (packet instanceof VideoData) {
			hasVideo = true;
		} else if (packet instanceof AudioData) {
			hasAudio = true;
			IoBuffer data = packet.getData();
			if (audioFormat < 0 && data != null && data.limit() > 0) {
				audioFormat = (data.get(0) & 0xf0) >> 4;
			}
		}
		packetQueue.addPacket(packet, null);
	}

	/**
	 * Activates the queue with the stream's codec configurations and starts the worker that writes
	 * the queued packets.
	 */
	public void activate() {
		pmtVideo = packetQueue.isHasVid();
		pmtAudio = packetQueue.isHasAud();
		if (audioFormat == 2) {
			audioStreamType = TSStreamType.MPEG_TS_STREAM_TYPE_AUDIO_MPEG1;
		}
		packetQueue.activate();
		String name = stream != null ? stream.getPublishedName() : publishName;
		worker = MPEGTransformPlugin.submit(new ContainerWriterWorker(this, name));
	}

	/**
	 * Ends the worker, which writes what is still queued, and waits for it.
	 */
	public void stop() {
		packetQueue.clearAll();
		stopped = true;
		if (worker != null) {
			try {
				worker.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				log.warn("Container writer worker did not end cleanly", e);
			}
		}
	}

	/**
	 * No packet came for a while: the queue's clock moves on so what it holds is taken.
	 */
	void handleIdle() {
		packetQueue.bumpTime();
	}

	/**
	 * Writes a packet holding only a PCR for the given time on pid, so the segment's timeline
	 * moves on while the publisher is silent.
	 */
	void write(short pid, float seconds) {
		byte[] ts = new byte[188];
		ts[0] = 0x47;
		ts[1] = (byte) ((pid >> 8) & 0x1f);
		ts[2] = (byte) pid;
		// a packet without payload repeats the last continuity counter of its PID
		ts[3] = (byte) (0x20 | ((continuity[pid] + 15) & 0x0f));
		ts[4] = (byte) 183;
		ts[5] = 0x10;
		writePcr(ts, 6, (long) (seconds * 90000));
		for (int i = 12; i < 188; i++) {
			ts[i] = (byte) 0xff;
		}
		engine.output(ts, seconds, false, pid == VIDEO_PID, false);
	}

	/**
	 * Writes one queued packet to the engine.
	 */
	void packetPrivate(IStreamPacket packet) {
		IoBuffer buf = packet.getData();
		if (buf == null || buf.limit() < 2) {
			return;
		}
		byte[] data = new byte[buf.limit()];
		buf.duplicate().rewind().get(data);
		if (packet instanceof VideoData) {
			writeVideo(data, packet.getTimestamp());
		} else if (packet instanceof AudioData) {
			writeAudio(data, packet.getTimestamp());
		} else if (packet instanceof Notify) {
			readMetaData(buf);
		}
	}

	private void writeVideo(byte[] data, long timestamp) {
		if ((data[0] & 0x0f) != 7) {
			log.debug("Video codec {} is not H.264, dropped", data[0] & 0x0f);
			return;
		}
		if (data[1] == 0) {
			readDecoderConfiguration(data);
			return;
		}
		if (data[1] != 1 || data.length < 6) {
			return;
		}
		lastVideoTimestamp = timestamp;
		boolean keyframe = (data[0] & 0xf0) == 0x10;
		int compositionTime = ((data[2] << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff));
		ByteArrayOutputStream es = new ByteArrayOutputStream(data.length + 64);
		boolean first = true;
		for (int pos = 5; pos + nalLengthSize <= data.length;) {
			int length = 0;
			for (int i = 0; i < nalLengthSize; i++) {
				length = (length << 8) | (data[pos++] & 0xff);
			}
			if (length <= 0 || pos + length > data.length) {
				log.debug("Bad NAL unit length {}", length);
				break;
			}
			int type = data[pos] & 0x1f;
			if (first && (type == 1 || type == 5)) {
				first = false;
				if (isNewFrame(data, pos, length)) {
					es.write(ACCESS_UNIT_DELIMITER, 0, ACCESS_UNIT_DELIMITER.length);
				}
				if (keyframe && sps != null && pps != null) {
					es.write(START_CODE, 0, 4);
					es.write(sps, 0, sps.length);
					es.write(START_CODE, 0, 4);
					es.write(pps, 0, pps.length);
				}
			}
			if (type != 9) {
				es.write(START_CODE, 0, 4);
				es.write(data, pos, length);
			}
			pos += length;
		}
		if (es.size() == 0) {
			return;
		}
		if (!pmtVideo) {
			pmtVideo = true;
			tablesDirty = true;
		}
		double seconds = timestamp / 1000.0;
		long dts = timestamp * 90 + PTS_OFFSET;
		long pts = dts + compositionTime * 90;
		writeFrame(VIDEO_PID, 0xe0, es.toByteArray(), pts, dts, seconds, keyframe, true, false);
	}

	/**
	 * The first slice of a packet starts a new access unit unless the signaler finds it continues
	 * the previous picture.
	 */
	private boolean isNewFrame(byte[] data, int pos, int length) {
		try {
			byte[] nal = new byte[Math.min(length, 32)];
			System.arraycopy(data, pos, nal, 0, nal.length);
			return signaler.isNewFrame(nal);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Reads the SPS, PPS and NAL length size of an AVC sequence header.
	 */
	private void readDecoderConfiguration(byte[] data) {
		// 5 bytes of FLV video tag header, then the AVCDecoderConfigurationRecord
		if (data.length < 11) {
			return;
		}
		nalLengthSize = (data[9] & 0x03) + 1;
		// the first SPS, then the first PPS, each list led by its count
		byte[][] sets = new byte[2][];
		int pos = 10;
		for (int kind = 0; kind < 2 && pos < data.length; kind++) {
			int count = data[pos++] & (kind == 0 ? 0x1f : 0xff);
			for (int i = 0; i < count && pos + 2 <= data.length; i++) {
				int length = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
				pos += 2;
				if (i == 0 && pos + length <= data.length) {
					sets[kind] = Arrays.copyOfRange(data, pos, pos + length);
				}
				pos += length;
			}
		}
		sps = sets[0];
		pps = sets[1];
		if (sps != null) {
			try {
				log.debug("H.264 sequence header {}", signaler.parseSPS(sps, 0));
			} catch (Exception e) {
				log.debug("SPS not parsed", e);
			}
		}
	}

	private void writeAudio(byte[] data, long timestamp) {
		int format = (data[0] & 0xf0) >> 4;
		byte[] frame;
		if (format == 10) {
			if (data[1] == 0) {
				if (data.length >= 4) {
					aacObjectType = (data[2] & 0xff) >> 3;
					aacFrequencyIndex = ((data[2] & 0x07) << 1) | ((data[3] & 0xff) >> 7);
					aacChannels = (data[3] >> 3) & 0x0f;
				}
				return;
			}
			frame = adts(data, 2, data.length - 2);
		} else if (format == 2) {
			frame = new byte[data.length - 1];
			System.arraycopy(data, 1, frame, 0, frame.length);
		} else {
			log.debug("Audio format {} is not written", format);
			return;
		}
		lastAudioTimestamp = timestamp;
		byte streamType = format == 10 ? TSStreamType.MPEG_TS_STREAM_TYPE_AUDIO_AAC_ADTS : TSStreamType.MPEG_TS_STREAM_TYPE_AUDIO_MPEG1;
		if (!pmtAudio || audioStreamType != streamType) {
			pmtAudio = true;
			audioStreamType = streamType;
			tablesDirty = true;
		}
		long pts = timestamp * 90 + PTS_OFFSET;
		writeFrame(AUDIO_PID, 0xc0, frame, pts, pts, timestamp / 1000.0, !pmtVideo, !pmtVideo, format == 10);
	}

	/**
	 * Puts an ADTS header before a raw AAC frame, from the stream's AudioSpecificConfig.
	 */
	byte[] adts(byte[] data, int offset, int length) {
		int frameLength = length + 7;
		int profile = aacObjectType > 4 ? 1 : aacObjectType - 1;
		byte[] frame = new byte[frameLength];
		frame[0] = (byte) 0xff;
		frame[1] = (byte) 0xf1;
		frame[2] = (byte) ((profile << 6) | (aacFrequencyIndex << 2) | (aacChannels >> 2));
		frame[3] = (byte) (((aacChannels & 3) << 6) | (frameLength >> 11));
		frame[4] = (byte) (frameLength >> 3);
		frame[5] = (byte) (((frameLength & 7) << 5) | 0x1f);
		frame[6] = (byte) 0xfc;
		System.arraycopy(data, offset, frame, 7, length);
		return frame;
	}

	/**
	 * Sets the engine's video bitrate from onMetaData's videodatarate (kilobits per second).
	 */
	private void readMetaData(IoBuffer buf) {
		try {
			Input in = new Input(buf.duplicate().rewind());
			String action = Deserializer.deserialize(in, String.class);
			if ("@setDataFrame".equals(action)) {
				action = Deserializer.deserialize(in, String.class);
			}
			if ("onMetaData".equals(action)) {
				Map<?, ?> meta = Deserializer.deserialize(in, Map.class);
				Object rate = meta.get("videodatarate");
				if (rate instanceof Number && ((Number) rate).doubleValue() > 0) {
					engine.setVideoBitrate((int) (((Number) rate).doubleValue() * 1000));
				}
			}
		} catch (Exception e) {
			log.debug("Metadata not read", e);
		}
	}

	/**
	 * Writes one frame as a PES, first starting a new segment where one is due: at a video
	 * keyframe, or at an audio frame when the stream has no video.
	 */
	private void writeFrame(int pid, int streamId, byte[] es, long pts, long dts, double seconds, boolean splitPoint, boolean pcr, boolean isAAC) {
		if (segmentStart < 0) {
			segmentStart = seconds;
		}
		if (!splitRequested && seconds - segmentStart >= itemLength * itemThreshold) {
			engine.newSegment(false);
			splitRequested = true;
		}
		if (splitPoint && splitRequested) {
			long index = engine.getIndex();
			writeTables(seconds, true);
			if (engine.getIndex() != index) {
				segmentStart = seconds;
			}
			splitRequested = false;
		} else if (tablesDirty) {
			writeTables(seconds, false);
		}
		writePes(pid, pes(streamId, es, pts, dts), seconds, pid == VIDEO_PID, isAAC, pcr ? dts - PTS_OFFSET : -1, splitPoint);
	}

	private byte[] pes(int streamId, byte[] es, long pts, long dts) {
		boolean withDts = pts != dts;
		int headerLength = withDts ? 10 : 5;
		int length = 3 + headerLength + es.length;
		byte[] pes = new byte[6 + length];
		pes[2] = 1;
		pes[3] = (byte) streamId;
		if (length <= 0xffff) {
			pes[4] = (byte) (length >> 8);
			pes[5] = (byte) length;
		}
		pes[6] = (byte) 0x80;
		pes[7] = (byte) (withDts ? 0xc0 : 0x80);
		pes[8] = (byte) headerLength;
		writeTimestamp(pes, 9, withDts ? 3 : 2, pts);
		if (withDts) {
			writeTimestamp(pes, 14, 1, dts);
		}
		System.arraycopy(es, 0, pes, 9 + headerLength, es.length);
		return pes;
	}

	private static void writeTimestamp(byte[] b, int pos, int prefix, long ts) {
		b[pos] = (byte) ((prefix << 4) | ((ts >> 29) & 0x0e) | 1);
		b[pos + 1] = (byte) (ts >> 22);
		b[pos + 2] = (byte) (((ts >> 14) & 0xfe) | 1);
		b[pos + 3] = (byte) (ts >> 7);
		b[pos + 4] = (byte) (((ts << 1) & 0xfe) | 1);
	}

	private static void writePcr(byte[] b, int pos, long base) {
		CPCR pcr = CPCR.toPCR(base / 90000.0);
		long value = pcr.PcrReferenceBase & 0x1ffffffffL;
		b[pos] = (byte) (value >> 25);
		b[pos + 1] = (byte) (value >> 17);
		b[pos + 2] = (byte) (value >> 9);
		b[pos + 3] = (byte) (value >> 1);
		b[pos + 4] = (byte) (((value & 1) << 7) | 0x7e | ((pcr.PcrReferenceExtension >> 8) & 1));
		b[pos + 5] = (byte) pcr.PcrReferenceExtension;
	}

	/**
	 * Splits a PES into TS packets. The first carries the PCR (when pcrBase is not negative) and
	 * the random access flag; the last is padded through its adaptation field.
	 */
	private void writePes(int pid, byte[] pes, double seconds, boolean isVideo, boolean isAAC, long pcrBase, boolean randomAccess) {
		boolean first = true;
		for (int offset = 0; offset < pes.length;) {
			byte[] ts = new byte[188];
			boolean pcr = first && pcrBase >= 0;
			int adaptationLength = -1;
			if (pcr) {
				adaptationLength = 7;
			} else if (first && randomAccess) {
				adaptationLength = 1;
			}
			int payload = 184 - (adaptationLength + 1);
			int remaining = pes.length - offset;
			if (remaining < payload) {
				adaptationLength += payload - remaining;
				payload = remaining;
			}
			ts[0] = 0x47;
			ts[1] = (byte) ((first ? 0x40 : 0) | ((pid >> 8) & 0x1f));
			ts[2] = (byte) pid;
			ts[3] = (byte) ((adaptationLength >= 0 ? 0x30 : 0x10) | nextContinuity(pid));
			int pos = 4;
			if (adaptationLength >= 0) {
				ts[pos++] = (byte) adaptationLength;
				if (adaptationLength > 0) {
					ts[pos++] = (byte) ((first && randomAccess ? 0x40 : 0) | (pcr ? 0x10 : 0));
					if (pcr) {
						writePcr(ts, pos, pcrBase);
						pos += 6;
					}
					while (pos < 5 + adaptationLength) {
						ts[pos++] = (byte) 0xff;
					}
				}
			}
			System.arraycopy(pes, offset, ts, pos, payload);
			offset += payload;
			engine.output(ts, seconds, false, isVideo, isAAC);
			first = false;
		}
	}

	private int nextContinuity(int pid) {
		int cc = continuity[pid];
		continuity[pid] = (cc + 1) & 0x0f;
		return cc;
	}

	/**
	 * Writes PAT and PMT; the PAT carries splitPID when a new segment starts with them.
	 */
	private void writeTables(double seconds, boolean split) {
		if (tablesDirty) {
			pmtVersion = (pmtVersion + 1) & 0x1f;
			tablesDirty = false;
		}
		byte[] pat = { 0x00, (byte) 0xb0, 13, 0x00, 0x01, (byte) (0xc1 | (pmtVersion << 1)), 0, 0, 0x00, 0x01, (byte) (0xe0 | (PMT_PID >> 8)), (byte) PMT_PID };
		engine.output(section(0, pat), seconds, split, false, false);
		int pcrPid = pmtVideo ? VIDEO_PID : AUDIO_PID;
		int streams = (pmtVideo ? 1 : 0) + (pmtAudio ? 1 : 0);
		byte[] pmt = new byte[12 + 5 * streams];
		int sectionLength = pmt.length - 3 + 4;
		pmt[0] = 0x02;
		pmt[1] = (byte) (0xb0 | (sectionLength >> 8));
		pmt[2] = (byte) sectionLength;
		pmt[3] = 0x00;
		pmt[4] = 0x01;
		pmt[5] = (byte) (0xc1 | (pmtVersion << 1));
		pmt[8] = (byte) (0xe0 | (pcrPid >> 8));
		pmt[9] = (byte) pcrPid;
		pmt[10] = (byte) 0xf0;
		int pos = 12;
		if (pmtVideo) {
			pos = streamEntry(pmt, pos, TSStreamType.MPEG_TS_STREAM_TYPE_VIDEO_H264, VIDEO_PID);
		}
		if (pmtAudio) {
			streamEntry(pmt, pos, audioStreamType, AUDIO_PID);
		}
		engine.output(section(PMT_PID, pmt), seconds, false, false, false);
	}

	private static int streamEntry(byte[] pmt, int pos, byte type, int pid) {
		pmt[pos] = type;
		pmt[pos + 1] = (byte) (0xe0 | (pid >> 8));
		pmt[pos + 2] = (byte) pid;
		pmt[pos + 3] = (byte) 0xf0;
		return pos + 5;
	}

	/**
	 * Puts a PSI section and its CRC in one TS packet.
	 */
	private byte[] section(int pid, byte[] section) {
		byte[] ts = new byte[188];
		ts[0] = 0x47;
		ts[1] = (byte) (0x40 | ((pid >> 8) & 0x1f));
		ts[2] = (byte) pid;
		ts[3] = (byte) (0x10 | nextContinuity(pid));
		System.arraycopy(section, 0, ts, 5, section.length);
		int crc = crc32(section);
		int pos = 5 + section.length;
		ts[pos] = (byte) (crc >> 24);
		ts[pos + 1] = (byte) (crc >> 16);
		ts[pos + 2] = (byte) (crc >> 8);
		ts[pos + 3] = (byte) crc;
		for (pos += 4; pos < 188; pos++) {
			ts[pos] = (byte) 0xff;
		}
		return ts;
	}

	/**
	 * The MPEG-2 CRC32 of PSI sections.
	 */
	static int crc32(byte[] data) {
		int crc = 0xffffffff;
		for (byte b : data) {
			crc ^= (b & 0xff) << 24;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			}
		}
		return crc;
	}

}
