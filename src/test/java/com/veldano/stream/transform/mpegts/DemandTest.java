/*
 * Runs the plugin inside the test Host and checks subscriber counts, cluster demand entries and
 * statistics reports, reaching them through the servlet and the side stream directly. Setup runs
 * once for the class: it captures the plugin logger's events, starts the host, records every
 * statistics report as one string, and shortens the HLS items. The tests change static timeouts on
 * MPSideStream and TSServletConsumer and poll with waitFor until background monitors act. Those
 * statics and the reports list outlive each test, so each test publishes its own stream name.
 */
package com.veldano.stream.transform.mpegts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.mpegts.IConsumerStatistics;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;
import com.veldano.stream.transform.mpegts.server.StatsReporterTask;
import com.veldano.stream.transform.mpegts.server.TSServlet;
import com.veldano.stream.transform.mpegts.server.TSServlet.TSServletConsumer;
import com.veldano.stream.transform.mpegts.server.TSServletTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Live requests open demand on their stream, the demand monitor releases it, and idle
 * HLS sessions and VOD playlists leave their caches, the sessions reported to the statistics
 * listeners.
 */
public class DemandTest {

	static TSServlet servlet;

	static ListAppender<ILoggingEvent> pluginLog = new ListAppender<>();

	static List<String> reports = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// debug logging on at start installs the ConsumerStatsLogger
		Logger log = (Logger) LoggerFactory.getLogger(MPEGTransformPlugin.class);
		log.setLevel(Level.DEBUG);
		pluginLog.start();
		log.addAppender(pluginLog);
		Host.start();
		// Each report becomes "address path name bytes seconds"; the last test matches this prefix
		// and parses the trailing duration from it.
		IConsumerStatistics.listeners.add((address, path, name, bytes, seconds) -> reports.add(address + " " + path + " " + name + " " + bytes + " " + seconds));
		servlet = TSServletTest.servlet(Host.live);
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		config.setItemCount(3);
		config.setItemLength(2);
		config.setUseDiskWrites(false);
	}

	/**
	 * Checks the condition, then sleeps 100 ms between checks until it holds or millis pass, and
	 * returns the elapsed time. If the condition is true at the third check, about 200 ms comes
	 * back. It never fails on timeout, so callers assert afterwards.
	 */
	static long waitFor(BooleanSupplier condition, long millis) throws Exception {
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean() && System.currentTimeMillis() - start < millis) {
			Thread.sleep(100);
		}
		return System.currentTimeMillis() - start;
	}

	/**
	 * Publishes a stream and waits for its first live playlist.
	 */
	static MPSideStream publish(String name) throws Exception {
		Host.publish(Host.live, name, Host.flv("av", 10));
		MPSideStream side = MPEGTransformPlugin.getStreams().get("live/" + name);
		waitFor(() -> side.getEngine().getPlaylist().getPlaylist() != null, 10000);
		return side;
	}

	@Test
	public void liveRequestOpensDemandAndMonitorReleasesIt() throws Exception {
		// A long timeout keeps the monitor from releasing the demand before the assertions run.
		MPSideStream.Stream_On_Demand_Session_Timeout = 30000;
		ProStream stream = publish("demand1").getStream();
		for (int i = 0; i < 2; i++) {
			System.out.println("GET /live/demand1.m3u8 " + TSServletTest.get(servlet, new MockHttpSession(), "/live/demand1.m3u8").getStatus());
		}
		System.out.printf("subscribers total %d active %d, demands %s%n", stream.getTotalSubscribers(), stream.getActiveSubscribers(), VeldaNoPlugin.getCluster().getDemands());
		// Two requests from two different sessions still give one subscriber and a single demand
		// entry.
		assertEquals(1, stream.getTotalSubscribers());
		assertEquals(1, stream.getActiveSubscribers());
		assertEquals(1, Collections.frequency(VeldaNoPlugin.getCluster().getDemands(), "/live/demand1"));
		// With a 1 s timeout the monitor's next pass releases the stream: active drops to 0 while
		// total keeps counting the earlier connect.
		MPSideStream.Stream_On_Demand_Session_Timeout = 1000;
		long waited = waitFor(() -> stream.getActiveSubscribers() == 0, 10000);
		System.out.printf("released after %d ms: total %d active %d%n", waited, stream.getTotalSubscribers(), stream.getActiveSubscribers());
		assertEquals(0, stream.getActiveSubscribers());
		assertEquals(1, stream.getTotalSubscribers());
	}

	@Test
	public void demandOpensAndReleasesOnce() throws Exception {
		MPSideStream.Stream_On_Demand_Session_Timeout = 60000;
		MPSideStream side = publish("rules1");
		ProStream stream = side.getStream();
		// many requests: one connect, and one release ends it
		side.appendRequestSessions();
		side.appendRequestSessions();
		side.appendRequestSessions();
		// With a 60 s timeout, a check right after the requests releases nothing.
		side.checkTimeout();
		assertEquals(1, stream.getTotalSubscribers());
		assertEquals(1, stream.getActiveSubscribers());
		assertEquals(1, Collections.frequency(VeldaNoPlugin.getCluster().getDemands(), "/live/rules1"));
		MPSideStream.Stream_On_Demand_Session_Timeout = 0;
		// A zero timeout makes this check release the stream; the second check must leave active
		// at 0.
		side.checkTimeout();
		side.checkTimeout();
		assertEquals(0, stream.getActiveSubscribers());
		// the next request is again the first
		side.appendRequestSessions();
		// A request after a release connects again, so total and the demand entries each reach 2.
		assertEquals(2, stream.getTotalSubscribers());
		assertEquals(1, stream.getActiveSubscribers());
		assertEquals(2, Collections.frequency(VeldaNoPlugin.getCluster().getDemands(), "/live/rules1"));
	}

	@Test
	public void idleSessionAndPlaylistLeaveTheirCaches() throws Exception {
		TSServletConsumer.Timeout = 30000;
		publish("stats1");
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse playlist = TSServletTest.get(servlet, session, "/live/stats1.m3u8");
		Matcher m = Pattern.compile("#EXTINF:([0-9.]+),\r\n(stats1_\\d+\\.ts)").matcher(playlist.getContentAsString());
		assertTrue(m.find());
		MockHttpServletResponse segment = TSServletTest.get(servlet, session, "/live/" + m.group(2));
		// The report must carry the sum of the playlist and segment response lengths as bytes; its
		// seconds must match the segment's EXTINF to within 0.001.
		String expected = "localhost:80 live/ stats1 " + (playlist.getContentLength() + segment.getContentLength()) + " ";
		System.out.println("expecting " + expected + m.group(1));

		File vod = new File("target/vodcache1.m3u8");
		// A VOD playlist on disk with one 3.5 s segment, loaded so that findDuration can answer
		// from the cache.
		Files.write(vod.toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:3.5,\nvodcache1_1.ts\n#EXT-X-ENDLIST\n".getBytes());
		TSPlaylist.getPlayList(vod.getAbsolutePath());

		// a session in use and a playlist read now stay
		TSServlet.flushSessions();
		TSPlaylist.flushPlaylistCache();
		StatsReporterTask.DoFlush();
		// The session was just used and the playlist just read, so nothing is reported and the
		// duration is still 3.5.
		assertTrue(reports.stream().noneMatch(r -> r.contains("stats1")));
		assertEquals(3.5, TSPlaylist.findDuration("vodcache1", 1), 0);

		// idle ones go at the monitor's next pass; the playlist is made a minute older
		TSServletConsumer.Timeout = 500;
		Field access = TSPlaylist.VoDTSPlaylist.class.getDeclaredField("lastAccessTime");
		access.setAccessible(true);
		// Backdates the private lastAccessTime of the instance that getPlayList returns by 61 s
		// through reflection.
		access.setLong(TSPlaylist.getPlayList(vod.getAbsolutePath()), System.currentTimeMillis() - 61000);
		// Waits until the session has been reported and findDuration gives 0 for the dropped
		// playlist.
		long waited = waitFor(() -> reports.stream().anyMatch(r -> r.contains("stats1")) && TSPlaylist.findDuration("vodcache1", 1) == 0, 10000);
		System.out.println("after " + waited + " ms: " + reports);
		assertEquals(0, TSPlaylist.findDuration("vodcache1", 1), 0);
		// Flushing again must not report the expired session a second time: exactly one stats1
		// entry is expected.
		TSServlet.flushSessions();
		StatsReporterTask.DoFlush();
		List<String> stats = reports.stream().filter(r -> r.contains("stats1")).collect(java.util.stream.Collectors.toList());
		assertEquals(1, stats.size());
		assertTrue(stats.get(0).startsWith(expected));
		assertEquals(Double.parseDouble(m.group(1)), Double.parseDouble(stats.get(0).substring(expected.length())), 0.001);
		// The "HLS receive-stats" lines come from the logger that setup installed by turning debug
		// on; one of them must name stats1.
		assertTrue(pluginLog.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("HLS receive-stats") && e.getFormattedMessage().contains("stats1")));
	}

}
