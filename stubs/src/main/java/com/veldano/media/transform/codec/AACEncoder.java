/*
 * Stand-in for the VeldaNo host's AAC encoder (the host is not served by any registry). It encodes
 * 16-bit PCM to raw AAC-LC frames with FFmpeg's native "aac" encoder, through JavaCPP.
 */
package com.veldano.media.transform.codec;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_PROFILE_AAC_LOW;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_packet;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_frame;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLTP;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_copy;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_make_writable;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;
import static org.bytedeco.ffmpeg.global.avutil.av_strerror;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACEncoder {

	private static final Logger log = LoggerFactory.getLogger(AACEncoder.class);

	/** AVERROR(EAGAIN) on Linux: the encoder wants more input before it gives a packet. */
	private static final int AVERROR_EAGAIN = -11;

	private static final long BITS_PER_SECOND_PER_CHANNEL = 32000;

	private static final AtomicLong nextHandle = new AtomicLong();

	private static final Map<Long, Encoding> encodings = new ConcurrentHashMap<>();

	/**
	 * Opens an AAC-LC encoder for 16-bit PCM of the given channel count and rate. Returns its
	 * handle, or -1 when it cannot be opened.
	 */
	public long open(int channels, int sampleRate) {
		AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
		if (codec == null) {
			log.error("No AAC encoder in FFmpeg");
			return -1;
		}
		AVCodecContext ctx = avcodec_alloc_context3(codec);
		if (ctx == null) {
			log.error("Could not allocate an AAC encoder context");
			return -1;
		}
		ctx.sample_fmt(AV_SAMPLE_FMT_FLTP);
		ctx.sample_rate(sampleRate);
		av_channel_layout_default(ctx.ch_layout(), channels);
		ctx.bit_rate(BITS_PER_SECOND_PER_CHANNEL * channels);
		ctx.profile(AV_PROFILE_AAC_LOW);
		ctx.time_base(av_make_q(1, sampleRate));
		int ret = avcodec_open2(ctx, codec, (AVDictionary) null);
		if (ret < 0) {
			log.error("Could not open the AAC encoder ({} ch, {} Hz): {}", channels, sampleRate, error(ret));
			avcodec_free_context(ctx);
			return -1;
		}
		AVFrame frame = av_frame_alloc();
		frame.format(AV_SAMPLE_FMT_FLTP);
		frame.sample_rate(sampleRate);
		frame.nb_samples(ctx.frame_size());
		av_channel_layout_copy(frame.ch_layout(), ctx.ch_layout());
		ret = av_frame_get_buffer(frame, 0);
		if (ret < 0) {
			log.error("Could not allocate the AAC input frame: {}", error(ret));
			av_frame_free(frame);
			avcodec_free_context(ctx);
			return -1;
		}
		long handle = nextHandle.getAndIncrement();
		encodings.put(handle, new Encoding(ctx, frame, av_packet_alloc(), channels));
		log.debug("AAC encoder {} opened: {} ch, {} Hz, {} bit/s, {} samples per frame", handle, channels, sampleRate, ctx.bit_rate(), ctx.frame_size());
		return handle;
	}

	/**
	 * Encodes one frame of 16-bit little-endian interleaved PCM (1024 samples per channel). When a
	 * raw AAC frame comes out, it is put in out, its length big-endian in lenBytes[1..4], and the
	 * length is returned; 0 means no frame yet (the encoder's delay), less than 0 an error.
	 */
	public int encode(byte[] pcm, byte[] lenBytes, byte[] out, long handle) {
		Encoding enc = encodings.get(handle);
		if (enc == null) {
			log.warn("No AAC encoder with handle {}", handle);
			return -1;
		}
		synchronized (enc) {
			return enc.encode(pcm, lenBytes, out);
		}
	}

	private static String error(int code) {
		byte[] buf = new byte[256];
		av_strerror(code, buf, buf.length);
		int len = 0;
		while (len < buf.length && buf[len] != 0) {
			len++;
		}
		return new String(buf, 0, len) + " (" + code + ")";
	}

	private static final class Encoding {

		private final AVCodecContext ctx;

		private final AVFrame frame;

		private final AVPacket packet;

		private final int channels;

		private final float[] plane;

		private long pts;

		Encoding(AVCodecContext ctx, AVFrame frame, AVPacket packet, int channels) {
			this.ctx = ctx;
			this.frame = frame;
			this.packet = packet;
			this.channels = channels;
			this.plane = new float[ctx.frame_size()];
		}

		int encode(byte[] pcm, byte[] lenBytes, byte[] out) {
			int samples = ctx.frame_size();
			if (pcm == null || pcm.length < samples * channels * 2) {
				log.warn("AAC encoder needs {} bytes of PCM, got {}", samples * channels * 2, pcm == null ? 0 : pcm.length);
				return -1;
			}
			int ret = av_frame_make_writable(frame);
			if (ret < 0) {
				log.warn("AAC input frame not writable: {}", error(ret));
				return -1;
			}
			for (int ch = 0; ch < channels; ch++) {
				for (int i = 0; i < samples; i++) {
					int at = (i * channels + ch) * 2;
					short s = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
					plane[i] = s / 32768f;
				}
				new FloatPointer(frame.extended_data(ch)).put(plane, 0, samples);
			}
			frame.pts(pts);
			pts += samples;
			ret = avcodec_send_frame(ctx, frame);
			if (ret < 0) {
				log.warn("AAC encoder refused the frame: {}", error(ret));
				return -1;
			}
			ret = avcodec_receive_packet(ctx, packet);
			if (ret == AVERROR_EAGAIN) {
				return 0;
			}
			if (ret < 0) {
				log.warn("AAC encoder gave no packet: {}", error(ret));
				return -1;
			}
			int size = packet.size();
			if (size > out.length) {
				log.warn("AAC frame of {} bytes does not fit the {} byte output", size, out.length);
				av_packet_unref(packet);
				return -1;
			}
			packet.data().get(out, 0, size);
			av_packet_unref(packet);
			lenBytes[1] = (byte) (size >>> 24);
			lenBytes[2] = (byte) (size >>> 16);
			lenBytes[3] = (byte) (size >>> 8);
			lenBytes[4] = (byte) size;
			return size;
		}
	}

}
