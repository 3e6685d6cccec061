package com.veldano.stream.transform.mpegts.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.override.ProStream;
import com.veldano.stream.transform.mpegts.HLSConfig;
import com.veldano.stream.transform.mpegts.Host;
import com.veldano.stream.transform.mpegts.MPEGTransformPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.ffmpeg;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StreamSplitter turns Speex audio into 16 kHz mono AAC-LC in the HLS segments, and passes
 * AAC, video and metadata straight through.
 */
public class SpeexTest {

	/** The playlist's bandwidth just before the last publish ended. */
	private static int bandwidth;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		HLSConfig config = MPEGTransformPlugin.getHLSConfig();
		config.setItemCount(10);
		config.setItemLength(2);
		config.setUseDiskWrites(true);
	}

	/**
	 * Publishes the FLV, ends the stream and returns the final playlist's segments joined in one
	 * file.
	 */
	private static File publish(String name, File flv) throws Exception {
		ProStream stream = Host.publish(Host.live, name, flv);
		Thread.sleep(1500);
		bandwidth = MPEGTransformPlugin.getStreams().get("live/" + name).getEngine().getPlaylist().getBW();
		stream.stop();
		Thread.sleep(1000);
		File dir = new File("webapps/live/streams/");
		String m3u8 = new String(Files.readAllBytes(new File(dir, name + ".m3u8").toPath()));
		System.out.println(m3u8);
		assertTrue(m3u8, m3u8.contains("#EXT-X-ENDLIST"));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (String line : m3u8.split("\r\n")) {
			if (line.endsWith(".ts")) {
				all.write(Files.readAllBytes(new File(dir, line).toPath()));
			}
		}
		File ts = new File("target/media/" + name + ".ts");
		Files.write(ts.toPath(), all.toByteArray());
		return ts;
	}

	/** The audio of the file as 16 kHz mono 16-bit samples, decoded by the ffmpeg program. */
	private static short[] pcm(File file) throws Exception {
		File raw = new File(file.getPath() + ".raw");
		Host.run(ffmpeg.class, "-v", "error", "-y", "-i", file.getPath(), "-map", "0:a", "-f", "s16le", "-ac", "1", "-ar", "16000", raw.getPath());
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		short[] pcm = new short[bytes.remaining() / 2];
		bytes.asShortBuffer().get(pcm);
		return pcm;
	}

	/** Presentation times in seconds of the packets of one stream ("a" or "v"). */
	private static List<Double> times(File file, String stream) throws Exception {
		String out = Host.run(org.bytedeco.ffmpeg.ffprobe.class, "-v", "error", "-select_streams", stream, "-show_entries", "packet=pts_time", "-of", "csv=p=0", file.getPath());
		List<Double> times = new ArrayList<>();
		for (String line : out.trim().split("[\\s,]+")) {
			times.add(Double.parseDouble(line));
		}
		return times;
	}

	/** Size and MD5 of each frame the ffmpeg program gives for the arguments. */
	private static List<String> frames(File file, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("-v", "error", "-i", file.getPath()));
		command.addAll(List.of(args));
		command.addAll(List.of("-f", "framemd5", "-"));
		List<String> frames = new ArrayList<>();
		for (String line : Host.run(ffmpeg.class, command.toArray(new String[0])).split("\n")) {
			if (!line.startsWith("#")) {
				String[] cols = line.split(",\\s*");
				frames.add(cols[4] + " " + cols[5]);
			}
		}
		return frames;
	}

	/**
	 * The lag (in samples, 0 to max) at which out[i + lag] best matches in[i] over n samples from
	 * from, and the normalised correlation there.
	 */
	private static double[] match(short[] in, short[] out, int from, int n, int max) {
		double best = -2;
		int bestLag = -1;
		for (int lag = 0; lag <= max; lag++) {
			double xy = 0, xx = 0, yy = 0;
			for (int i = from; i < from + n; i++) {
				double x = in[i], y = out[i + lag];
				xy += x * y;
				xx += x * x;
				yy += y * y;
			}
			double c = xy / Math.sqrt(xx * yy);
			if (c > best) {
				best = c;
				bestLag = lag;
			}
		}
		return new double[] { bestLag, best };
	}

	private static double rms(short[] pcm) {
		double sum = 0;
		for (short s : pcm) {
			sum += (double) s * s;
		}
		return Math.sqrt(sum / pcm.length);
	}

	@Test
	public void speexBecomesAac() throws Exception {
		// a rising tone, so the output matches the input at one lag only; two 20 ms frames a packet
		File flv = new File("target/media/chirp10.flv");
		if (!flv.exists()) {
			Files.createDirectories(flv.getParentFile().toPath());
			Host.run(ffmpeg.class, "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "aevalsrc=0.5*sin(2*PI*(300*t+100*t*t)):s=16000", "-t", "10", "-c:v", "libopenh264", "-g", "25", "-b:v", "300k", "-c:a", "libspeex", "-frames_per_packet", "2", "-ar", "16000", "-ac", "1", flv.getPath());
		}
		File ts = publish("speex1", flv);
		String probe = Host.ffprobe(ts, "stream=codec_name,profile,sample_rate,channels");
		assertTrue(probe, probe.contains("aac\nLC\n16000\n1\n"));

		List<Double> audio = times(ts, "a"), video = times(ts, "v");
		System.out.printf("audio %d frames %.3f..%.3f, video %d frames %.3f..%.3f%n", audio.size(), audio.get(0), audio.get(audio.size() - 1), video.size(), video.get(0), video.get(video.size() - 1));
		// every AAC frame 1024 samples after the one before: no gap and no drift from the video
		for (int i = 1; i < audio.size(); i++) {
			assertEquals("frame " + i, 0.064, audio.get(i) - audio.get(i - 1), 0.0015);
		}
		// starts with the video and lasts as long
		assertEquals(video.get(0), audio.get(0), 0.05);
		assertEquals(video.get(video.size() - 1) + 0.04, audio.get(audio.size() - 1) + 0.064, 0.2);

		short[] in = pcm(flv), out = pcm(ts);
		double[] head = match(in, out, 8000, 16000, 3200);
		double[] tail = match(in, out, in.length - 40000, 16000, 3200);
		System.out.printf("input %d samples, output %d, rms %.0f / %.0f, lag %.0f / %.0f, correlation %.3f / %.3f%n", in.length, out.length, rms(in), rms(out), head[0], tail[0], head[1], tail[1]);
		assertEquals(in.length, out.length, 3200);
		assertEquals(rms(in), rms(out), rms(in) * 0.1);
		// the same waveform, at the same offset (under 100 ms) at the start and at the end
		assertTrue(head[1] > 0.95 && tail[1] > 0.95);
		assertEquals(head[0], tail[0], 2);
		assertTrue(head[0] < 1600);
	}

	@Test
	public void otherCodecsPassStraightThrough() throws Exception {
		File flv = Host.flv("av", 10);
		File ts = publish("aac1", flv);
		// the same AAC frames and pictures, with the same timestamps moved by the writer's 700 ms
		assertEquals(frames(flv, "-map", "0:a", "-c", "copy"), frames(ts, "-map", "0:a", "-c", "copy", "-bsf:a", "aac_adtstoasc"));
		assertEquals(frames(flv, "-map", "0:v", "-fps_mode", "passthrough"), frames(ts, "-map", "0:v", "-fps_mode", "passthrough"));
		for (String kind : new String[] { "a", "v" }) {
			List<Double> in = times(flv, kind), out = times(ts, kind);
			assertEquals(in.size(), out.size());
			for (int i = 0; i < in.size(); i++) {
				assertEquals(in.get(i) + 0.7, out.get(i), 0.002);
			}
		}
		// onMetaData's videodatarate (300k / 1024 = 292.97 kbit/s) reached the writer
		assertEquals(64000 + 292968, bandwidth);
	}

}
