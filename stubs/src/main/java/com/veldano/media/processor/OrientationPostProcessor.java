/*
 * Stand-in for the VeldaNo host's recording post-processor (the host is not served by any registry).
 * It turns a recorded <name>.mp4 or <name>.flv into an HLS VOD playlist <name>.m3u8 and segments
 * <name>_N.ts beside it, with the ffmpeg program that JavaCPP's FFmpeg jar carries.
 */
package com.veldano.media.processor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.red5.media.processor.IPostProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrientationPostProcessor implements IPostProcessor {

	private static final Logger log = LoggerFactory.getLogger(OrientationPostProcessor.class);

	private static final String SEGMENT_SECONDS = "6";

	private Path input;

	private boolean codecCopy;

	private String outputType = ".m3u8";

	/**
	 * Takes the absolute Path of the recording as the first argument.
	 */
	@Override
	public void init(Object... args) {
		if (args.length > 0 && args[0] instanceof Path) {
			input = (Path) args[0];
			log.debug("Post processing {}", input);
		} else {
			log.warn("Expected the recording's Path, got {}", args.length > 0 ? args[0] : "nothing");
		}
	}

	public void setCodecCopy(boolean codecCopy) {
		this.codecCopy = codecCopy;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	@Override
	public void run() {
		if (input == null) {
			log.error("Post processing failed: no recording was given");
			return;
		}
		if (!".m3u8".equals(outputType)) {
			log.error("Post processing failed: output type {} is not supported, only .m3u8", outputType);
			return;
		}
		String file = input.getFileName().toString();
		int dot = file.lastIndexOf('.');
		String name = dot > 0 ? file.substring(0, dot) : file;
		Path dir = input.toAbsolutePath().getParent();
		List<String> command = new ArrayList<>();
		try {
			command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
		} catch (Throwable t) {
			log.error("Post processing failed: the ffmpeg program could not be loaded", t);
			return;
		}
		Collections.addAll(command, "-hide_banner", "-nostdin", "-y", "-i", input.toString());
		if (codecCopy) {
			Collections.addAll(command, "-c", "copy");
		} else {
			// The recording may hold other codecs (Speex audio in an FLV): H.264 and AAC for HLS, a
			// key frame at each segment start, and a named channel layout, which the AAC encoder
			// needs and the Speex decoder does not give.
			Collections.addAll(command, "-c:v", "libopenh264", "-pix_fmt", "yuv420p", "-b:v", "1000k", "-force_key_frames", "expr:gte(t,n_forced*" + SEGMENT_SECONDS + ")",
					"-c:a", "aac", "-b:a", "64k", "-af", "aformat=channel_layouts=mono|stereo");
		}
		Collections.addAll(command, "-f", "hls", "-hls_time", SEGMENT_SECONDS, "-hls_list_size", "0", "-hls_playlist_type", "vod", "-start_number", "0",
				"-hls_segment_filename", dir.resolve(name + "_%d.ts").toString(), dir.resolve(name + outputType).toString());
		log.debug("Running {}", command);
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// The last lines ffmpeg printed, to show when it fails.
			ArrayDeque<String> tail = new ArrayDeque<>();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = out.readLine()) != null) {
					log.debug("ffmpeg: {}", line);
					if (tail.size() == 10) {
						tail.removeFirst();
					}
					tail.addLast(line);
				}
			}
			int exit = process.waitFor();
			if (exit == 0) {
				log.info("ffmpeg exit code 0: {} written for {}", name + outputType, input);
			} else {
				log.error("Post processing FAILED for {}: ffmpeg exit code {} (command {}), it said:\n{}", input, exit, command, String.join("\n", tail));
			}
		} catch (IOException e) {
			log.error("Post processing FAILED for {}: ffmpeg could not be run", input, e);
		} catch (InterruptedException e) {
			log.error("Post processing FAILED for {}: interrupted while ffmpeg ran", input, e);
			Thread.currentThread().interrupt();
		}
	}

}
