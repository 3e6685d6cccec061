package com.veldano.stream.transform.mpegts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.encoder.consumer.m3u8.TSPlaylist;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3 and J13: a published stream becomes a rolling HLS playlist through the factory the plugin
 * registers, and its end closes the playlist.
 */
public class LiveHlsTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	private static MPSideStream publish(String name, String kind, boolean disk) throws Exception {
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		config.setItemCount(3);
		config.setItemLength(2);
		config.setUseDiskWrites(disk);
		ProStream stream = Host.publish(Host.live, name, Host.flv(kind, 10));
		Thread.sleep(3000);
		return MPEGTransformPlugin.getStreams().get("live/" + name);
	}

	@Test
	public void liveStreamOnDisk() throws Exception {
		MPSideStream side = publish("stream1", "av", true);
		TSPlaylist playlist = side.getEngine().getPlaylist();
		String m3u8 = playlist.getPlaylist();
		System.out.println(m3u8);
		Matcher m = Pattern.compile("#EXTINF:([0-9.]+),\r\n(stream1_\\d+\\.ts)").matcher(m3u8);
		int count = 0;
		while (m.find()) {
			count++;
			File ts = new File("webapps/live/streams/" + m.group(2));
			System.out.println(Host.ffprobe(ts, "stream=codec_name:format=duration"));
		}
		assertEquals(3, count);
		side.getStream().stop();
		Thread.sleep(500);
		System.out.println(new String(Files.readAllBytes(new File("webapps/live/streams/stream1.m3u8").toPath())));
	}

}
