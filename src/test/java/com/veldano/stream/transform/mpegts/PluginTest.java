/*
 * Starts MPEGTransformPlugin against a fresh VeldaNoHost in each test and checks what the start
 * registers: the licence manager entry, the plugin as publish security on each application's
 * handler, and the demand-monitor thread. A plain doStart leaves the licence entry empty and adds
 * no scope listeners, while doStartProPlugin sets all of these up. doStopProPlugin removes the
 * licence entry and ends the monitor.
 */
package com.veldano.stream.transform.mpegts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldano.license.LicenseManager;
import com.veldano.server.VeldaNoHost;
import com.veldano.stream.transform.mpegts.processor.SegmentCleanupPostProcessor;
import com.veldano.stream.transform.mpegts.processor.VODFilePostProcessor;

import java.util.Arrays;

import org.junit.Test;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.scope.WebScope;

/**
 * The start in the host, the start behind the licence, publish security and the stop.
 */
public class PluginTest {

	private static MultiThreadedApplicationAdapter handler(WebScope scope) {
		return (MultiThreadedApplicationAdapter) scope.getHandler();
	}

	private static Thread monitor() {
		// Finds the monitor by thread name among all live threads, and returns null when none
		// runs.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("HLS-stream-demand-monitor")).findFirst().orElse(null);
	}

	@Test
	public void hostStartIsRefusedTheLicence() throws Exception {
		VeldaNoHost host = new VeldaNoHost();
		host.addApplication("live");
		MPEGTransformPlugin plugin = new MPEGTransformPlugin();
		plugin.setServer(host.getServer());
		plugin.doStart();
		assertNull(LicenseManager.getInstance().getPlugin(MPEGTransformPlugin.NAME));
		// An empty listener list shows the refused start hooked nothing into the server.
		assertTrue(host.getServer().scopeListeners.isEmpty());
	}

	@Test
	public void startBehindTheLicenceAndStop() throws Exception {
		VeldaNoHost host = new VeldaNoHost();
		WebScope live = host.addApplication("live");
		MPEGTransformPlugin plugin = new MPEGTransformPlugin();
		plugin.setServer(host.getServer());
		plugin.doStartProPlugin(null);
		// conf/hlsconfig.xml
		assertEquals(Arrays.asList(SegmentCleanupPostProcessor.class, VODFilePostProcessor.class), MPEGTransformPlugin.getHLSConfig().getWritePostProcessors());
		// The value 4 comes from the config file, against the default of 5 seen when the file is
		// missing.
		assertEquals(4, plugin.getItemCount());
		assertSame(plugin, LicenseManager.getInstance().getPlugin(MPEGTransformPlugin.NAME));
		assertTrue(handler(live).getStreamPublishSecurity().contains(plugin));
		assertTrue(plugin.isPublishAllowed(live, "stream1", "live"));
		// an application created later, then removed
		WebScope vod = host.addApplication("vod");
		// Adding the plugin to a later application, and removing it again, is checked only after a
		// 500 ms wait, leaving the server time to react.
		Thread.sleep(500);
		assertTrue(handler(vod).getStreamPublishSecurity().contains(plugin));
		vod.stop();
		Thread.sleep(500);
		assertFalse(handler(vod).getStreamPublishSecurity().contains(plugin));
		Thread monitor = monitor();
		assertTrue(monitor != null && monitor.isAlive());
		plugin.doStopProPlugin();
		// The join is limited to 2 s, so a monitor that does not end fails the next assertion
		// instead of hanging the test.
		monitor.join(2000);
		assertFalse(monitor.isAlive());
		assertNull(LicenseManager.getInstance().getPlugin(MPEGTransformPlugin.NAME));
	}

	@Test
	public void defaultsWithoutConfigFile() throws Exception {
		String root = System.getProperty("red5.config_root");
		// Pointing the config root at a missing directory makes the start fall back to defaults: 5
		// items of 4 s.
		System.setProperty("red5.config_root", "missing");
		try {
			VeldaNoHost host = new VeldaNoHost();
			MPEGTransformPlugin plugin = new MPEGTransformPlugin();
			plugin.setServer(host.getServer());
			plugin.doStartProPlugin(null);
			assertEquals(5, plugin.getItemCount());
			assertEquals(5, MPEGTransformPlugin.getHLSConfig().getItemCount());
			assertEquals(4, MPEGTransformPlugin.getHLSConfig().getItemLength());
			plugin.doStopProPlugin();
		} finally {
			// Restored in finally so later tests read the real config root.
			System.setProperty("red5.config_root", root);
		}
	}

}
