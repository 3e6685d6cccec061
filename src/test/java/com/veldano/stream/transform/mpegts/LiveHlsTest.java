/*
 * Publishes FLV test streams through Host and inspects the playlists the plugin keeps for them
 * under the "live/<name>" key of MPEGTransformPlugin.getStreams(). The HLS config is static and
 * shared by all tests, so the class setup fixes a three-entry window of 2 s items. Each test sets
 * disk or memory writes itself before publishing. The segments helper parses playlist text into
 * ids and checks each duration, and the tests then probe those segments with ffprobe or ffmpeg.
 */
package com.veldano.stream.transform.mpegts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Published streams become rolling HLS playlists through the factory the plugin
 * registers, on disk or in memory, and a stream's end closes its playlist.
 */
public class LiveHlsTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		// The window of three entries is what each test's count of 3 ids checks.
		MPEGTransformPlugin.getHLSConfig().setItemCount(3);
		MPEGTransformPlugin.getHLSConfig().setItemLength(2);
	}

	/** Segment ids of the playlist, checking each lasts about itemLength (x itemThreshold without video). */
	private static List<Integer> segments(String m3u8, String name) {
		List<Integer> ids = new ArrayList<>();
		// Entries are separated by CRLF, and only segments named <name>_<id>.ts match, so other
		// streams' entries are skipped; "#EXTINF:2.0,\r\nstream1_7.ts" yields 7 after the duration
		// check.
		Matcher m = Pattern.compile("#EXTINF:([0-9.]+),\r\n" + name + "_(\\d+)\\.ts").matcher(m3u8);
		while (m.find()) {
			double duration = Double.parseDouble(m.group(1));
			// The range 1.3 to 2.5 brackets the 2 s item length set in start.
			assertTrue(m3u8, duration > 1.3 && duration < 2.5);
			ids.add(Integer.valueOf(m.group(2)));
		}
		return ids;
	}

	@Test
	public void publishedStreamOnDisk() throws Exception {
		MPEGTransformPlugin.getHLSConfig().setUseDiskWrites(true);
		ProStream stream = Host.publish(Host.live, "stream1", Host.flv("av", 10));
		Thread.sleep(3000);
		TSPlaylist playlist = MPEGTransformPlugin.getStreams().get("live/stream1").getEngine().getPlaylist();
		List<Integer> ids = segments(playlist.getPlaylist(), "stream1");
		assertEquals(3, ids.size());
		for (int id : ids) {
			File ts = new File("webapps/live/streams/stream1_" + id + ".ts");
			assertEquals("h264\naac\n", Host.ffprobe(ts, "program_stream=codec_name"));
		}
		stream.stop();
		// The stream leaves the plugin's map as soon as stop returns, but the closed playlist is
		// read only after a wait, giving its final write time to land.
		assertFalse(MPEGTransformPlugin.hasStream("live/stream1"));
		Thread.sleep(500);
		File m3u8 = new File("webapps/live/streams/stream1.m3u8");
		assertTrue(new String(Files.readAllBytes(m3u8.toPath())).endsWith("#EXT-X-ENDLIST\r\n\r\n"));
		// every segment of the closed playlist decodes without error
		assertEquals("", Host.run(org.bytedeco.ffmpeg.ffmpeg.class, "-v", "error", "-i", m3u8.getPath(), "-f", "null", "-"));
	}

	@Test
	public void videoOnlyAndAudioOnlyInMemory() throws Exception {
		MPEGTransformPlugin.getHLSConfig().setUseDiskWrites(false);
		// The video stream is published on another thread so both streams are live together; get
		// waits for it and rethrows its failure, which publish wraps as IllegalStateException.
		CompletableFuture<ProStream> video = CompletableFuture.supplyAsync(() -> publish("video1", "video"));
		ProStream audio = publish("audio1", "audio");
		video.get();
		Thread.sleep(3000);
		for (String[] stream : new String[][] { { "video1", "h264\n" }, { "audio1", "aac\n" } }) {
			TSPlaylist playlist = MPEGTransformPlugin.getStreams().get("live/" + stream[0]).getEngine().getPlaylist();
			assertFalse(playlist.isDiskWrites());
			List<Integer> ids = segments(playlist.getPlaylist(), stream[0]);
			assertEquals(3, ids.size());
			File ts = new File("target/" + stream[0] + ".ts");
			// In-memory segments exist only in the playlist object, so the middle one is copied to
			// a file for ffprobe.
			Files.write(ts.toPath(), playlist.getSegment(ids.get(1)).readFully());
			assertEquals(stream[1], Host.ffprobe(ts, "program_stream=codec_name"));
		}
		audio.stop();
		assertFalse(MPEGTransformPlugin.hasStream("live/audio1"));
	}

	@Test
	public void stoppedStreamLeavesItsReplacementAndActivatesNothing() throws Exception {
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger(MPSideStream.class)).addAppender(log);
		// video alone: both prerolls wait their 10 s
		ProStream old = Host.publish(Host.live, "same1", Host.flv("video", 2));
		ProStream newer = Host.publish(Host.live, "same1", Host.flv("video", 2));
		old.stop();
		// Identity comparison: after the older publisher stops, the map still holds the newer one.
		assertTrue(MPEGTransformPlugin.getStreams().get("live/same1").getStream() == newer);
		newer.stop();
		Thread.sleep(1000);
		// The appender is attached only to MPSideStream's logger, so only that class's activation
		// messages are checked.
		assertTrue(log.list.stream().noneMatch(e -> e.getFormattedMessage().startsWith("activating hls container")));
	}

	private static ProStream publish(String name, String kind) {
		try {
			// Checked exceptions are wrapped so this can run inside the Supplier given to
			// supplyAsync.
			return Host.publish(Host.live, name, Host.flv(kind, 16), 12000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
