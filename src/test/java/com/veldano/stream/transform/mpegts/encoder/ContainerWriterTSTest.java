package com.veldano.stream.transform.mpegts.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.stream.transform.mpegts.encoder.consumer.SegmentationEngine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.BaseEvent;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * The writer's rules on made-up FLV packets: keyframe-aligned rotation, PAT and PMT at each
 * segment start, Annex B and ADTS framing, PTS and DTS, PCR and continuity counters.
 */
public class ContainerWriterTSTest {

	static final byte[] SPS = { 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5 };

	static final byte[] PPS = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

	private static IStreamPacket packet(BaseEvent event, int timestamp) {
		event.setTimestamp(timestamp);
		return (IStreamPacket) event;
	}

	private static VideoData video(byte[] data) {
		return new VideoData(IoBuffer.wrap(data));
	}

	/** An FLV AVC frame holding one NAL unit of 400 bytes. */
	private static byte[] frame(boolean key, int cts) {
		byte[] nal = new byte[400];
		Arrays.fill(nal, (byte) 0x5a);
		nal[0] = (byte) (key ? 0x65 : 0x41);
		nal[1] = (byte) 0x88;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) (key ? 0x17 : 0x27), 1, 0, (byte) (cts >> 8), (byte) cts, 0, 0, (byte) (nal.length >> 8), (byte) nal.length });
		out.writeBytes(nal);
		return out.toByteArray();
	}

	@Test
	public void writesPlayableSegments() throws Exception {
		SegmentationEngine engine = new SegmentationEngine("/live", "unit", 3, 2, false, null);
		ContainerWriterTS writer = new ContainerWriterTS(engine, 2, 0.7, null);
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		config.writeBytes(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length });
		config.writeBytes(SPS);
		config.writeBytes(new byte[] { 1, 0, (byte) PPS.length });
		config.writeBytes(PPS);
		writer.packetPrivate(packet(video(config.toByteArray()), 0));
		// AAC-LC, 44.1 kHz, stereo
		writer.packetPrivate(packet(new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 0, 0x12, 0x10 })), 0));
		for (int t = 0, a = 0; t < 5000; t += 40) {
			for (; a <= t; a += 23) {
				byte[] aac = new byte[102];
				aac[0] = (byte) 0xaf;
				aac[1] = 1;
				writer.packetPrivate(packet(new AudioData(IoBuffer.wrap(aac)), a));
			}
			writer.packetPrivate(packet(video(frame(t % 1000 == 0, t % 1000 == 0 ? 0 : 80)), t));
		}
		String playlist = engine.getPlaylist().getPlaylist();
		assertTrue(playlist, playlist.contains("#EXTINF:1.9") && playlist.contains("unit_1.ts") && playlist.contains("unit_2.ts"));
		Map<Integer, Integer> continuity = new HashMap<>();
		for (int id = 1; id <= 2; id++) {
			byte[] ts = engine.getPlaylist().getSegment(id).readFully();
			assertEquals(0, ts.length % 188);
			List<int[]> pids = new ArrayList<>();
			Map<Integer, ByteArrayOutputStream> pes = new HashMap<>();
			List<byte[]> videoPes = new ArrayList<>();
			List<byte[]> audioPes = new ArrayList<>();
			boolean firstVideo = true;
			for (int p = 0; p < ts.length; p += 188) {
				assertEquals(0x47, ts[p] & 0xff);
				int pid = ((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff);
				boolean start = (ts[p + 1] & 0x40) != 0;
				int afc = (ts[p + 3] >> 4) & 3;
				int cc = ts[p + 3] & 0x0f;
				if ((afc & 1) != 0) {
					Integer last = continuity.put(pid, cc);
					assertTrue("continuity of PID " + pid, last == null || cc == ((last + 1) & 0x0f));
				}
				pids.add(new int[] { pid });
				int payload = p + 4 + ((afc & 2) != 0 ? 1 + (ts[p + 4] & 0xff) : 0);
				if (pid == 256 && start && firstVideo) {
					// the segment's first video frame is a keyframe with PCR and random access
					assertEquals(0x50, ts[p + 5] & 0xff);
					firstVideo = false;
				}
				if (start && pes.containsKey(pid)) {
					(pid == 256 ? videoPes : audioPes).add(pes.remove(pid).toByteArray());
				}
				if ((pid == 256 || pid == 257) && (start || pes.containsKey(pid))) {
					pes.computeIfAbsent(pid, k -> new ByteArrayOutputStream()).write(ts, payload, p + 188 - payload);
				}
				if (pid == 0x1000 && id == 2) {
					// PMT, once both streams were seen: H.264 on 256, AAC with ADTS on 257, CRC
					assertArrayEquals(new byte[] { 0x1b, (byte) 0xe1, 0, (byte) 0xf0, 0, 0x0f, (byte) 0xe1, 1, (byte) 0xf0, 0 }, Arrays.copyOfRange(ts, p + 17, p + 27));
					assertEquals(0, ContainerWriterTS.crc32(Arrays.copyOfRange(ts, p + 5, p + 31)));
				}
			}
			// each segment starts with PAT then PMT
			assertEquals(0, pids.get(0)[0]);
			assertEquals(0x1000, pids.get(1)[0]);
			byte[] key = videoPes.get(0);
			// PES start code, then: PTS only, 5 header bytes
			assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xe0 }, Arrays.copyOf(key, 4));
			assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x80, 5 }, Arrays.copyOfRange(key, 6, 9));
			// Annex B: access unit delimiter, SPS, PPS, then the IDR slice without its length
			ByteArrayOutputStream annexB = new ByteArrayOutputStream();
			annexB.writeBytes(new byte[] { 0, 0, 0, 1, 9, (byte) 0xf0, 0, 0, 0, 1 });
			annexB.writeBytes(SPS);
			annexB.writeBytes(new byte[] { 0, 0, 0, 1 });
			annexB.writeBytes(PPS);
			annexB.writeBytes(new byte[] { 0, 0, 0, 1, 0x65 });
			assertArrayEquals(annexB.toByteArray(), Arrays.copyOfRange(key, 14, 14 + annexB.size()));
			// a frame with a composition time of 80 ms carries PTS and DTS 7200 ticks apart
			byte[] inter = videoPes.get(1);
			assertEquals(0xc0, inter[7] & 0xff);
			assertEquals(7200, timestamp(inter, 9) - timestamp(inter, 14));
			assertEquals((id == 1 ? 40 : 2040) * 90 + ContainerWriterTS.PTS_OFFSET, timestamp(inter, 14));
			// ADTS: LC, 44.1 kHz, 2 channels, frame length of header and raw frame
			byte[] adts = Arrays.copyOfRange(audioPes.get(0), 14, 21);
			assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0x0d, 0x7f, (byte) 0xfc }, adts);
		}
	}

	private static long timestamp(byte[] b, int pos) {
		return (((long) b[pos] & 0x0e) << 29) | ((b[pos + 1] & 0xff) << 22) | ((b[pos + 2] & 0xfe) << 14) | ((b[pos + 3] & 0xff) << 7) | ((b[pos + 4] & 0xfe) >> 1);
	}

	@Test
	public void readsTheSizeOfACroppedSps() {
		// libopenh264's SPS of 320x180: 20x12 macroblocks, progressive, 12 rows cropped at the bottom
		byte[] sps = { 0x67, 0x42, (byte) 0xc0, 0x14, (byte) 0x8c, (byte) 0x8d, 0x40, (byte) 0xa0, (byte) 0xcb, (byte) 0xcf, (byte) 0x80, (byte) 0x80, (byte) 0xf0, (byte) 0x88, 0x46, (byte) 0xa0 };
		VidAccessUnitSignaler.SpsInfo info = new VidAccessUnitSignaler().parseSPS(sps, 0);
		assertEquals(320, info.width);
		assertEquals(192, info.height);
		assertFalse(info.direct_8x8_inference);
		assertTrue(info.frame_cropping);
		assertEquals(6, info.frame_cropping_rect_bottom_offset);
	}

}
