package com.veldano.stream.transform.mpegts;

import com.veldano.override.ProStream;
import com.veldano.server.VeldaNoHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.bytedeco.javacpp.Loader;
import org.red5.io.ITag;
import org.red5.io.flv.impl.FLVReader;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.BaseEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * The host's part for the tests: one host stand-in with the application "live", the plugin
 * started behind its licence (doStartProPlugin called directly), and FLV input published into
 * ProStreams.
 */
public class Host {

	public static VeldaNoHost host;

	public static IScope live;

	static MPEGTransformPlugin plugin;

	public static synchronized MPEGTransformPlugin start() throws Exception {
		if (plugin == null) {
			host = new VeldaNoHost();
			live = host.addApplication("live");
			plugin = new MPEGTransformPlugin();
			plugin.setServer(host.getServer());
			plugin.doStartProPlugin(null);
		}
		return plugin;
	}

	/**
	 * Runs the ffmpeg program of the served FFmpeg package.
	 */
	public static String run(Class<?> program, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Loader.load(program));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(out);
		}
		return out;
	}

	public static String ffprobe(File file, String entries) throws Exception {
		return run(org.bytedeco.ffmpeg.ffprobe.class, "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.getAbsolutePath());
	}

	/**
	 * Makes (once) an FLV of the given seconds from FFmpeg test sources: "av" H.264 and AAC,
	 * "video" H.264 only, "audio" AAC only, "speex" H.264 and 16 kHz Speex.
	 */
	public static File flv(String kind, int seconds) throws Exception {
		File file = new File("target/media/" + kind + seconds + ".flv");
		if (!file.exists()) {
			Files.createDirectories(file.getParentFile().toPath());
			List<String> args = new ArrayList<>(Arrays.asList("-v", "error", "-y"));
			if (!kind.equals("audio")) {
				args.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25"));
			}
			if (!kind.equals("video")) {
				args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + (kind.equals("speex") ? 16000 : 44100)));
			}
			args.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libopenh264", "-g", "25", "-b:v", "300k"));
			args.addAll(kind.equals("speex") ? Arrays.asList("-c:a", "libspeex", "-ar", "16000", "-ac", "1") : Arrays.asList("-c:a", "aac", "-b:a", "64k"));
			args.add(file.getPath());
			run(org.bytedeco.ffmpeg.ffmpeg.class, args.toArray(new String[0]));
		}
		return file;
	}

	public static ProStream publish(IScope scope, String name, File flv) throws Exception {
		return publish(scope, name, flv, 3000);
	}

	/**
	 * Publishes the FLV as name in the scope: in real time for the first realtime ms (the side
	 * stream's preroll: about 2 s with audio and video, 11 s with one of them), then ten times
	 * faster. The stream is left publishing.
	 */
	public static ProStream publish(IScope scope, String name, File flv, int realtime) throws Exception {
		ProStream stream = new ProStream();
		stream.setConnection(null);
		return publish(stream, scope, name, flv, realtime);
	}

	/**
	 * Publishes into the given stream, whose connection (and recording) the caller set.
	 */
	static ProStream publish(ProStream stream, IScope scope, String name, File flv, int realtime) throws Exception {
		stream.setScope(scope);
		stream.setRegisterJMX(false);
		stream.setPublishedName(name);
		stream.start();
		stream.startPublishing();
		FLVReader reader = new FLVReader(flv);
		long start = System.currentTimeMillis();
		while (reader.hasMoreTags()) {
			ITag tag = reader.readTag();
			int ts = tag.getTimestamp();
			long due = ts < realtime ? ts : realtime + (ts - realtime) / 10;
			long wait = start + due - System.currentTimeMillis();
			if (wait > 0) {
				Thread.sleep(wait);
			}
			IoBuffer body = tag.getBody();
			BaseEvent event;
			switch (tag.getDataType()) {
				case ITag.TYPE_VIDEO:
					event = new VideoData(body);
					break;
				case ITag.TYPE_AUDIO:
					event = new AudioData(body);
					break;
				case ITag.TYPE_METADATA:
					event = new Notify(body);
					((Notify) event).setAction("onMetaData");
					break;
				default:
					continue;
			}
			event.setTimestamp(ts);
			stream.dispatchEvent(event);
		}
		reader.close();
		return stream;
	}

}
