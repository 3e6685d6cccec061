/*
 * Drives TSServlet.doGet with Spring mock requests against streams published into the "live"
 * application, and checks live playlists and segments, 404 answers, an ABR master playlist,
 * recorded VOD served from disk and through an absolute filename generator, and a 301 to the
 * bucket folder. start runs once: it starts the host, registers a CloudStoragePlugin over
 * target/bucket and adds a statistics listener that fills the shared reports map. Each test builds
 * a servlet over an application scope's Spring context and publishes, then waits for the live
 * playlist to settle. report then expires the sessions, so the listener records the bytes and
 * seconds served. The static HLSConfig, the plugin's stream map, reports and the consumer Timeout
 * are shared, so a setting one test changes stays for the tests after it.
 */
package com.veldano.stream.transform.mpegts.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.cloudstorage.CloudStoragePlugin;
import com.veldano.cluster.streams.Provision;
import com.veldano.server.stream.mpegts.IConsumerStatistics;
import com.veldano.stream.transform.mpegts.HLSConfig;
import com.veldano.stream.transform.mpegts.Host;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.Context;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.plugin.PluginRegistry;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * TSServlet.doGet as a web container calls it, over the plugin's live streams and
 * the files it wrote, in the "live" application of the host stand-in.
 */
public class TSServletTest {

	/**
	 * Absolute, so the 301 Location can be compared with this folder's file: URL in
	 * vodFromDiskAndCloud.
	 */
	static final Path BUCKET = Paths.get("target/bucket").toAbsolutePath();

	/** consumer reports by stream name: path, bytes, seconds */
	static final Map<String, Object[]> reports = new ConcurrentHashMap<>();

	/**
	 * Runs once for the whole class; every test publishes through Host.live, so the host is
	 * started before anything else.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		// TSServlet looks the cloud storage plugin up once, at its first request
		Files.createDirectories(BUCKET);
		// The first argument is the folder the cloud listers list; "webapps" is the local streams
		// folder, matching the webapps/live/streams paths the tests read.
		PluginRegistry.register(new CloudStoragePlugin(BUCKET, "webapps"));
		// Keyed by stream name, so a later report for the same name replaces the earlier one;
		// reports without a name are dropped.
		IConsumerStatistics.listeners.add((address, path, name, bytes, seconds) -> {
			if (name != null) {
				reports.put(name, new Object[] { path, bytes, seconds });
			}
		});
	}

	/**
	 * Binds a fresh servlet to one application: the scope's Spring context is put under the
	 * attribute Spring uses for the root web application context, before init runs on that mock
	 * context.
	 */
	public static TSServlet servlet(IScope app) throws Exception {
		MockServletContext context = new MockServletContext();
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ((Context) app.getContext()).getApplicationContext());
		TSServlet servlet = new TSServlet();
		servlet.init(new MockServletConfig(context));
		return servlet;
	}

	/**
	 * Each call makes a new request but reuses the given session, so a playlist and a segment
	 * fetched with one session add up in one consumer report.
	 */
	public static MockHttpServletResponse get(TSServlet servlet, MockHttpSession session, String uri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servlet.getServletContext(), "GET", uri);
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		return response;
	}

	/** Publishes, then waits until the writer is done: the live playlist unchanged for 1 s. */
	static TSPlaylist publish(String name, String kind, boolean disk) throws Exception {
		// The settings go on the plugin's shared config before publishing (3 items of 2 s each),
		// so they also hold for every later stream.
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		config.setItemCount(3);
		config.setItemLength(2);
		config.setUseDiskWrites(disk);
		Host.publish(Host.live, name, Host.flv(kind, 10));
		TSPlaylist playlist = MPEGTransformPlugin.getStreams().get("live/" + name).getEngine().getPlaylist();
		// Polls every 100 ms; same counts consecutive unchanged reads and drops to 0 on any
		// change. The loop ends after 10 unchanged reads (about 1 s) or after 100 reads (about 10
		// s), and it returns without failing either way.
		for (int i = 0, same = 0; i < 100 && same < 10; i++) {
			String before = playlist.getPlaylist();
			Thread.sleep(100);
			same = before.equals(playlist.getPlaylist()) ? same + 1 : 0;
		}
		return playlist;
	}

	/** Expires every consumer session and hands its report to the listeners. */
	static Object[] report(String name) throws Exception {
		// With Timeout 0 and a 5 ms pause, every open session counts as expired when flushSessions
		// runs.
		TSServlet.TSServletConsumer.Timeout = 0;
		Thread.sleep(5);
		TSServlet.flushSessions();
		// Pushes the pending reports to the listeners now; the result is null if no report came
		// for name.
		StatsReporterTask.DoFlush();
		return reports.get(name);
	}

	/**
	 * Reads the duration on the #EXTINF line right before segment, with CRLF or LF line ends; for
	 * example "#EXTINF:2.002,\r\nmem_4.ts" gives 2.002.
	 */
	static double extinf(String m3u8, String segment) {
		Matcher m = Pattern.compile("#EXTINF:([0-9.]+),\r?\n" + segment).matcher(m3u8);
		assertTrue(segment + " in\n" + m3u8, m.find());
		return Double.parseDouble(m.group(1));
	}

	/** Live playlist and a segment from memory and from disk; the sessions' consumer reports. */
	@Test
	public void livePlaylistAndSegments() throws Exception {
		TSServlet servlet = servlet(Host.live);
		// First pass serves "mem" from memory, second "disk" with disk writes on; one servlet
		// serves both.
		for (boolean disk : new boolean[] { false, true }) {
			String name = disk ? "disk" : "mem";
			TSPlaylist playlist = publish(name, "av", disk);
			MockHttpSession session = new MockHttpSession();
			MockHttpServletResponse m3u8 = get(servlet, session, "/live/" + name + ".m3u8");
			assertEquals(200, m3u8.getStatus());
			assertEquals("application/vnd.apple.mpegurl", m3u8.getContentType());
			String text = m3u8.getContentAsString();
			assertEquals(playlist.getPlaylist(), text);
			// Takes the first segment the playlist names, such as "mem_4.ts", and fetches it with
			// the same session.
			Matcher m = Pattern.compile(name + "_(\\d+)\\.ts").matcher(text);
			assertTrue(text, m.find());
			MockHttpServletResponse ts = get(servlet, session, "/live/" + m.group());
			assertEquals(200, ts.getStatus());
			byte[] bytes = ts.getContentAsByteArray();
			assertEquals(bytes.length, ts.getContentLength());
			// An MPEG-TS body is whole 188-byte packets, and the first starts with the sync byte
			// 0x47.
			assertTrue(bytes.length > 0 && bytes.length % 188 == 0 && bytes[0] == 0x47);
			if (disk) {
				assertArrayEquals(Files.readAllBytes(Paths.get("webapps/live/streams/" + m.group())), bytes);
			}
			Object[] report = report(name);
			assertEquals("live/", report[0]);
			// The report's byte count is the session total: playlist characters (counted as bytes)
			// plus segment bytes.
			assertEquals((long) (text.length() + bytes.length), report[1]);
			// The reported seconds equal the served segment's EXTINF duration, within 1 ms.
			assertEquals(extinf(text, m.group()), (double) report[2], 0.001);
		}
	}

	/** The 404 answers: a name too short, a name without a dot, a segment id the stream lacks. */
	@Test
	public void notFound() throws Exception {
		TSServlet servlet = servlet(Host.live);
		publish("held", "av", false);
		// Each URI gets a fresh session and must answer 404 with an empty body.
		for (String uri : new String[] { "/live/a.ts", "/live/held", "/live/held_99999.ts" }) {
			MockHttpServletResponse response = get(servlet, new MockHttpSession(), uri);
			assertEquals(uri, 404, response.getStatus());
			assertEquals(uri, 0, response.getContentAsByteArray().length);
		}
	}

	/** The master playlist of the provisioned variants of guid "live/stream1". */
	@Test
	public void abrMasterPlaylist() throws Exception {
		// Both variants share guid "live/stream1", at levels 1 and 2; the master playlist is asked
		// for as stream1, a name no stream is published under.
		Provision.provision("/live", "stream1_1", new Provision("live/stream1", 1));
		Provision.provision("/live", "stream1_2", new Provision("live/stream1", 2));
		// The video-only variant publishes on another thread so both streams are written at once;
		// join waits for its playlist to settle.
		Thread other = new Thread(() -> {
			try {
				publish("stream1_2", "video", false);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		TSPlaylist first = publish("stream1_1", "av", false);
		other.join();
		TSPlaylist second = MPEGTransformPlugin.getStreams().get("live/stream1_2").getEngine().getPlaylist();
		TSServlet servlet = servlet(Host.live);
		MockHttpServletResponse master = get(servlet, new MockHttpSession(), "/live/stream1.m3u8");
		String text = master.getContentAsString();
		assertEquals(200, master.getStatus());
		assertTrue(text, text.startsWith("#EXTM3U\r\n"));
		// split gives one more part than there are tags, so two variants give three parts.
		assertEquals(text, 2, text.split("#EXT-X-STREAM-INF").length - 1);
		for (TSPlaylist variant : new TSPlaylist[] { first, second }) {
			// Each variant line carries that playlist's own bandwidth and codecs, then its
			// relative playlist name; each variant playlist must also be served unchanged.
			assertTrue(text, text.contains("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + variant.getBW() + ",CODECS=\"" + variant.getCodecs() + "\"\r\n" + variant.getName() + ".m3u8\r\n"));
			assertEquals(variant.getPlaylist(), get(servlet, new MockHttpSession(), "/live/" + variant.getName() + ".m3u8").getContentAsString());
		}
		// Only the "av" variant may list the AAC-LC codec mp4a.40.2; the "video" variant must not.
		assertTrue(text, text.contains(",mp4a.40.2\"\r\nstream1_1.m3u8") && text.contains("\"\r\nstream1_2.m3u8") && !text.contains("mp4a.40.2\"\r\nstream1_2"));
	}

	/**
	 * A recorded playlist and its segments served from disk through the application's
	 * "streams/" resources and through an absolute generator (seconds from the parsed playlist),
	 * 404 when nothing holds a playlist or segment, 301 to the bucket when only cloud storage has it.
	 */
	@Test
	public void vodFromDiskAndCloud() throws Exception {
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		// Forced VOD recording is on only while vod1 publishes, and off again for later streams.
		config.setForceVODRecord(true);
		publish("vod1", "av", true);
		config.setForceVODRecord(false);
		MPEGTransformPlugin.getStreams().get("live/vod1").getStream().stop();
		Path file = Paths.get("webapps/live/streams/vod1.m3u8");
		// the close writes the window playlist, the post processor then every recorded segment
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(file)).contains("SEQUENCE:0\r\n#EXTINF"); i++) {
			Thread.sleep(100);
		}
		String m3u8 = new String(Files.readAllBytes(file));
		// the same files under another name, found only through an absolute generator of "vod"
		Path abs = Files.createDirectories(Paths.get("target/abs").toAbsolutePath());
		// A second application that reaches the files only through the generator registered below,
		// which resolves every name under target/abs.
		IScope vod = Host.host.addApplication("vod");
		((GenericApplicationContext) ((Context) vod.getContext()).getApplicationContext()).getBeanFactory().registerSingleton(IStreamFilenameGenerator.BEAN_NAME, new IStreamFilenameGenerator() {
			public String generateFilename(IScope scope, String name, GenerationType type) {
				return abs.resolve(name).toString();
			}

			public String generateFilename(IScope scope, String name, String extension, GenerationType type) {
				return abs.resolve(name + extension).toString();
			}

			public boolean resolvesToAbsolutePath() {
				return true;
			}
		});
		// asked for before it is written, the playlist still gives its segments' seconds later
		Files.deleteIfExists(abs.resolve("abs1.m3u8"));
		// The 404 must come from a missing playlist, since any file left from an earlier run was
		// deleted just above.
		assertEquals(404, get(servlet(vod), new MockHttpSession(), "/vod/abs1.m3u8").getStatus());
		// Writes vod1's playlist renamed to abs1, and copies only segment 2, the one the loop
		// fetches.
		Files.write(abs.resolve("abs1.m3u8"), m3u8.replace("vod1_", "abs1_").getBytes());
		Files.copy(file.resolveSibling("vod1_2.ts"), abs.resolve("abs1_2.ts"), StandardCopyOption.REPLACE_EXISTING);
		// vod1 is served from the live application's streams folder, abs1 through the vod
		// generator; name is the last path part, such as "abs1".
		for (String uri : new String[] { "/live/vod1", "/vod/abs1" }) {
			String name = uri.substring(uri.lastIndexOf('/') + 1);
			TSServlet servlet = servlet(uri.startsWith("/live") ? Host.live : vod);
			MockHttpSession session = new MockHttpSession();
			MockHttpServletResponse playlist = get(servlet, session, uri + ".m3u8");
			assertEquals(200, playlist.getStatus());
			// For abs1 the replace turns vod1_ into abs1_, matching the rewritten file.
			assertEquals(m3u8.replace("vod1_", name + "_"), playlist.getContentAsString());
			MockHttpServletResponse ts = get(servlet, session, uri + "_2.ts");
			assertEquals(200, ts.getStatus());
			assertArrayEquals(Files.readAllBytes(file.resolveSibling("vod1_2.ts")), ts.getContentAsByteArray());
			Object[] report = report(name);
			assertEquals((long) (m3u8.length() + ts.getContentAsByteArray().length), report[1]);
			// Segment 2 has the same EXTINF for both names, since abs1's playlist is a renamed
			// copy.
			assertEquals(extinf(m3u8, "vod1_2.ts"), (double) report[2], 0.001);
		}
		TSServlet servlet = servlet(Host.live);
		// Neither disk nor bucket holds "nowhere", so both the playlist and the segment give 404.
		assertEquals(404, get(servlet, new MockHttpSession(), "/live/nowhere.m3u8").getStatus());
		assertEquals(404, get(servlet, new MockHttpSession(), "/live/nowhere_1.ts").getStatus());
		// Only the bucket folder holds cloud1.m3u8, so the servlet answers with a redirect to that
		// file's URL instead of its body.
		Files.write(BUCKET.resolve("cloud1.m3u8"), m3u8.getBytes());
		MockHttpServletResponse moved = get(servlet, new MockHttpSession(), "/live/cloud1.m3u8");
		assertEquals(301, moved.getStatus());
		assertEquals(BUCKET.resolve("cloud1.m3u8").toUri().toURL().toString(), moved.getHeader("Location"));
	}

}
