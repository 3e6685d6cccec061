package com.veldano.stream.transform.mpegts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.cloudstorage.CloudStoragePlugin;
import com.veldano.override.ProStream;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.plugin.PluginRegistry;

/**
 * VOD recording, and the post processors of conf/hlsconfig.xml after a playlist closes.
 * Recording is Red5's own (ClientBroadcastStream.saveAs, which the ProStream stand-in passes on to
 * onRecord); it needs the publisher's connection, here one that only knows its scope. The methods
 * run in name order: the cloud storage plugin is registered from c_ on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VodPostProcessorTest {

	static final Path STREAMS = Paths.get("webapps/live/streams");

	static final Path CLOUD_APPS = Paths.get("target/cloudapps").toAbsolutePath();

	static final Path BUCKET = Paths.get("target/bucket").toAbsolutePath();

	/**
	 * The publisher's connection as Red5's recording asks it: only its scope.
	 */
	static final IStreamCapableConnection CONNECTION = (IStreamCapableConnection) Proxy.newProxyInstance(VodPostProcessorTest.class.getClassLoader(),
			new Class<?>[] { IStreamCapableConnection.class }, (proxy, method, args) -> method.getName().equals("getScope") ? Host.live : null);

	@BeforeClass
	public static void start() throws Exception {
		for (Path dir : new Path[] { STREAMS, CLOUD_APPS, BUCKET }) {
			if (Files.exists(dir)) {
				try (Stream<Path> all = Files.walk(dir)) {
					all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		System.setProperty("red5.root", new File("").getAbsolutePath());
		Host.start();
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		config.setItemCount(2);
		config.setItemLength(1);
	}

	/**
	 * Publishes 6 s of H.264 and AAC; with record, Red5 records it from the start (as a publish in
	 * "record" mode does) into streams/name.flv.
	 */
	static ProStream publish(String name, boolean record) throws Exception {
		ProStream stream = new ProStream();
		// the stream holds its connection weakly
		stream.setConnection(record ? CONNECTION : null);
		stream.setAutomaticRecording(record);
		return Host.publish(stream, Host.live, name, Host.flv("av", 6), 3000);
	}

	static String read(Path file) throws Exception {
		return Files.exists(file) ? new String(Files.readAllBytes(file)) : "";
	}

	static long files(Path dir, String name) throws Exception {
		try (Stream<Path> list = Files.list(dir)) {
			return list.filter(p -> p.getFileName().toString().matches(name + "(_\\d+\\.ts|\\.m3u8)")).count();
		}
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/**
	 * The playlist ends the list and names every segment file of the stream, ids 1..n in order.
	 */
	static String assertVod(Path dir, String name) throws Exception {
		String m3u8 = read(dir.resolve(name + ".m3u8"));
		System.out.println(m3u8);
		assertTrue(m3u8.endsWith("#EXT-X-ENDLIST\r\n\r\n"));
		Matcher m = Pattern.compile("#EXTINF:[0-9.]+,\r\n" + name + "_(\\d+)\\.ts").matcher(m3u8);
		int n = 0;
		while (m.find()) {
			assertEquals(++n, Integer.parseInt(m.group(1)));
		}
		assertTrue(n >= 5);
		assertEquals(n + 1, files(dir, name));
		return m3u8;
	}

	/**
	 * Forced, recording at preroll, and onRecord (saveAs while publishing): every segment stays.
	 */
	@Test
	public void a_recordingKeepsEverySegment() throws Exception {
		Path stale = STREAMS.resolve("vod/force/old.ts");
		Files.createDirectories(stale.getParent());
		Files.write(stale, new byte[] { 1 });
		MPEGTransformPlugin.getHLSConfig().setForceVODRecord(true);
		ProStream force = publish("force", false);
		MPEGTransformPlugin.getHLSConfig().setForceVODRecord(false);
		assertFalse(Files.exists(stale));
		ProStream preroll = publish("preroll", true);
		ProStream onRecord = publish("onrecord", false);
		onRecord.setConnection(CONNECTION);
		onRecord.saveAs("onrecord", false);
		force.stop();
		preroll.stop();
		onRecord.stop();
		for (String name : new String[] { "force", "preroll", "onrecord" }) {
			// the disk playlist of VODFilePostProcessor, not the live window the close wrote
			waitFor(() -> read(STREAMS.resolve(name + ".m3u8")).matches("(?s).*SEQUENCE:0\r\n#EXTINF.*ENDLIST.*"));
			assertVod(STREAMS, name);
		}
	}

	/**
	 * The playlist OrientationPostProcessor made: every segment file of the name it lists plays
	 * as H.264 and the given audio codec, about the seconds recorded.
	 */
	static String assertRegenerated(Path dir, String name, String audio, double seconds) throws Exception {
		String m3u8 = read(dir.resolve(name + ".m3u8"));
		System.out.println(dir + "\n" + m3u8);
		assertTrue(m3u8.endsWith("#EXT-X-ENDLIST\n"));
		Matcher m = Pattern.compile("#EXTINF:([0-9.]+),\n(" + name + "_\\d+\\.ts)").matcher(m3u8);
		int n = 0;
		double total = 0;
		while (m.find()) {
			n++;
			total += Double.parseDouble(m.group(1));
			String probe = Host.ffprobe(dir.resolve(m.group(2)).toFile(), "stream=codec_name");
			assertTrue(probe, probe.contains("h264") && probe.contains(audio));
		}
		assertEquals(seconds, total, 0.5);
		assertEquals(n + 1, files(dir, name));
		return m3u8;
	}

	/**
	 * REGENERATE without upload services: the old HLS files of the name go (not those of a
	 * longer name), the recording under red5.root/webapps is made into HLS again (H.264 and AAC).
	 */
	@Test
	public void b_regenerateFromFlv() throws Exception {
		MPEGTransformPlugin.getHLSConfig().setPostProcessMode(1);
		Files.write(STREAMS.resolve("regenflv_99.ts"), new byte[] { 1 });
		// the playlist of another stream whose name holds this one
		Files.write(STREAMS.resolve("regenflv2.m3u8"), new byte[] { 1 });
		ProStream stream = publish("regenflv", true);
		// Red5's recorder hands its queue to the file every 3 s and drops what is unwritten on stop
		Thread.sleep(3500);
		stream.stop();
		waitFor(() -> read(STREAMS.resolve("regenflv.m3u8")).contains("PLAYLIST-TYPE:VOD"));
		assertFalse(Files.exists(STREAMS.resolve("regenflv_99.ts")));
		assertTrue(Files.exists(STREAMS.resolve("regenflv2.m3u8")));
		assertRegenerated(STREAMS, "regenflv", "aac", 6);
	}

	/**
	 * LEGACY with the cloud storage plugin: a stream that was not recording is deleted and not
	 * uploaded; a recording keeps its disk playlist and segments, which go to the bucket.
	 */
	@Test
	public void c_legacy() throws Exception {
		MPEGTransformPlugin.getHLSConfig().setPostProcessMode(0);
		PluginRegistry.register(new CloudStoragePlugin(BUCKET, CLOUD_APPS.toString()));
		ProStream plain = publish("plain", false);
		ProStream kept = publish("kept", true);
		plain.stop();
		kept.stop();
		waitFor(() -> files(STREAMS, "plain") == 0);
		waitFor(() -> Files.exists(BUCKET.resolve("live/kept/kept.m3u8")));
		String m3u8 = assertVod(STREAMS, "kept");
		assertEquals(m3u8, read(BUCKET.resolve("live/kept/kept.m3u8")));
		assertEquals(files(STREAMS, "kept"), files(BUCKET.resolve("live/kept"), "kept"));
		assertFalse(Files.exists(BUCKET.resolve("live/plain")));
	}

	/**
	 * REGENERATE with upload services: the old HLS files of the name go, the <name>.mp4 in
	 * "streams.dir" is made into HLS with its codecs copied (its MP3 stays MP3), and uploaded.
	 */
	@Test
	public void d_regenerateFromMp4() throws Exception {
		Path dir = CLOUD_APPS.resolve("live/streams");
		Files.createDirectories(dir);
		Host.run(org.bytedeco.ffmpeg.ffmpeg.class, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine",
				"-t", "8", "-c:v", "libopenh264", "-g", "25", "-c:a", "libmp3lame", dir.resolve("regenmp4.mp4").toString());
		MPEGTransformPlugin.getHLSConfig().setPostProcessMode(1);
		publish("regenmp4", true).stop();
		waitFor(() -> Files.exists(BUCKET.resolve("live/regenmp4/regenmp4.m3u8")));
		assertEquals(0, files(STREAMS, "regenmp4"));
		String m3u8 = assertRegenerated(dir, "regenmp4", "mp3", 8);
		assertEquals(m3u8, assertRegenerated(BUCKET.resolve("live/regenmp4"), "regenmp4", "mp3", 8));
	}

}
