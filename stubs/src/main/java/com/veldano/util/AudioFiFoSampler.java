/*
 * Stand-in for the VeldaNo host's audio FIFO (the host is not served by any registry): bytes go in
 * at the end and come out from the front in blocks of a given size.
 */
package com.veldano.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFiFoSampler {

	private static final Logger log = LoggerFactory.getLogger(AudioFiFoSampler.class);

	private byte[] buffer = new byte[8192];

	/** Where the held bytes start in buffer. */
	private int start;

	/** How many bytes are held. */
	private int size;

	/**
	 * Appends the bytes.
	 */
	public synchronized void put(byte[] data) {
		if (start + size + data.length > buffer.length) {
			byte[] target = buffer;
			if (size + data.length > buffer.length) {
				target = new byte[Math.max(buffer.length * 2, size + data.length)];
			}
			System.arraycopy(buffer, start, target, 0, size);
			buffer = target;
			start = 0;
		}
		System.arraycopy(data, 0, buffer, start + size, data.length);
		size += data.length;
		log.trace("put {} bytes, {} held", data.length, size);
	}

	/**
	 * Returns the next n bytes, or null while fewer than n are held.
	 */
	public synchronized byte[] get(int n) {
		if (size < n) {
			return null;
		}
		byte[] out = new byte[n];
		System.arraycopy(buffer, start, out, 0, n);
		start += n;
		size -= n;
		if (size == 0) {
			start = 0;
		}
		return out;
	}

}
