/*
 * Stand-in for the VeldaNo host's Speex decoder (the host is not served by any registry). It takes the
 * place of JSpeex's class of the same name, which lacks the host's members, and decodes through
 * JSpeex's own NbDecoder / SbDecoder and Bits: one frame per call, several frames per packet.
 */
package org.xiph.speex;

import java.io.StreamCorruptedException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexDecoder {

	private static final Logger log = LoggerFactory.getLogger(SpeexDecoder.class);

	/** Bits of the narrowband layer's head: the wideband bit and the 4-bit mode. */
	private static final int NB_HEAD_BITS = 5;

	/** Bits of a wideband layer's head: the wideband bit and the 3-bit submode. */
	private static final int SB_HEAD_BITS = 4;

	/** Narrowband mode 15: the terminator that pads the end of a packet. */
	private static final int TERMINATOR_MODE = 15;

	private final PacketBits bits = new PacketBits();

	private Decoder decoder;

	private int sampleRate;

	private int channels;

	private int frameSize;

	/**
	 * Fewest bits a frame of the mode takes: 5 in narrowband, and 4 more for each wideband layer,
	 * which the encoder always writes. Fewer bits left at the end of a packet are padding (the
	 * terminator's 0 and 1s, or zeros).
	 */
	private int minFrameBits;

	private float[] decoded;

	private short[] output;

	/** Samples (all channels) decoded by the last call and not read yet. */
	private int outputSize;

	public SpeexDecoder() {
		bits.init();
	}

	/**
	 * Sets up the decoder for mode 0 (narrowband), 1 (wideband) or 2 (ultra-wideband).
	 */
	public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
		switch (mode) {
			case 0:
				NbDecoder nb = new NbDecoder();
				nb.nbinit();
				decoder = nb;
				break;
			case 1:
				SbDecoder wb = new SbDecoder();
				wb.wbinit();
				decoder = wb;
				break;
			case 2:
				SbDecoder uwb = new SbDecoder();
				uwb.uwbinit();
				decoder = uwb;
				break;
			default:
				log.warn("Unknown Speex mode {}", mode);
				return false;
		}
		decoder.setPerceptualEnhancement(enhanced);
		this.sampleRate = sampleRate;
		this.channels = channels;
		frameSize = decoder.getFrameSize();
		minFrameBits = NB_HEAD_BITS + mode * SB_HEAD_BITS;
		decoded = new float[frameSize * channels];
		output = new short[frameSize * channels];
		outputSize = 0;
		bits.init();
		log.debug("Speex decoder mode {} {} Hz {} channel(s), frame size {}", mode, sampleRate, channels, frameSize);
		return true;
	}

	public Bits getBits() {
		return bits;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	/**
	 * Takes a packet and decodes its first frame. Returns more than 0 while the packet holds more
	 * frames (see reprocessData), 0 when it is used up.
	 */
	public int processData(byte[] data, int offset, int len) throws StreamCorruptedException {
		bits.read_from(data, offset, len);
		return decodeFrame();
	}

	/**
	 * Decodes the next frame of the packet given to processData; same return rule.
	 */
	public int reprocessData() throws StreamCorruptedException {
		return decodeFrame();
	}

	/**
	 * Bytes of 16-bit little-endian PCM decoded by the last call and not read yet.
	 */
	public int getProcessedDataByteSize() {
		return outputSize * 2;
	}

	/**
	 * Copies the decoded PCM (16-bit little-endian) into buffer at offset and returns the byte count.
	 * The data are handed out once.
	 */
	public int getProcessedData(byte[] buffer, int offset) {
		int size = outputSize * 2;
		for (int i = 0; i < outputSize; i++) {
			buffer[offset + 2 * i] = (byte) output[i];
			buffer[offset + 2 * i + 1] = (byte) (output[i] >> 8);
		}
		outputSize = 0;
		return size;
	}

	private int decodeFrame() throws StreamCorruptedException {
		outputSize = 0;
		if (decoder == null) {
			throw new StreamCorruptedException("Speex decoder not initialised");
		}
		if (!hasFrame()) {
			return 0;
		}
		int ret;
		try {
			ret = decoder.decode(bits, decoded);
		} catch (StreamCorruptedException e) {
			// The rest of the packet cannot be trusted.
			bits.skipRest();
			throw e;
		} catch (ArrayIndexOutOfBoundsException e) {
			bits.skipRest();
			throw new StreamCorruptedException("Corrupt Speex frame: " + e.getMessage());
		}
		if (bits.remaining() < 0) {
			// The frame needed more bits than the packet has: it is not a whole frame.
			bits.skipRest();
			throw new StreamCorruptedException("Speex frame overflows the packet by " + (-bits.remaining()) + " bits");
		}
		if (ret != 0) {
			// A terminator: nothing more in this packet.
			bits.skipRest();
			return 0;
		}
		if (channels == 2) {
			decoder.decodeStereo(decoded, frameSize);
		}
		int count = frameSize * channels;
		for (int i = 0; i < count; i++) {
			float v = decoded[i];
			if (v > 32767f) {
				v = 32767f;
			} else if (v < -32768f) {
				v = -32768f;
			}
			output[i] = (short) Math.round(v);
		}
		outputSize = count;
		return hasFrame() ? 1 : 0;
	}

	/**
	 * Whether the rest of the packet can hold a frame: enough bits for the mode, and not the
	 * terminator (a 0 wideband bit followed by mode 15) that pads the end of a packet.
	 */
	private boolean hasFrame() {
		if (bits.remaining() < minFrameBits) {
			return false;
		}
		return bits.look(NB_HEAD_BITS) != TERMINATOR_MODE;
	}

	/**
	 * JSpeex's Bits keeps its read position to itself: this one also counts the bits read since the
	 * packet was loaded, so the end of the packet can be found.
	 */
	private static final class PacketBits extends Bits {

		private int limit;

		private int position;

		@Override
		public void init() {
			super.init();
			limit = 0;
			position = 0;
		}

		@Override
		public void read_from(byte[] data, int offset, int len) {
			if (getBuffer() == null || getBuffer().length < len + 8) {
				// Room for the packet and a little zero slack for a decoder that reads past its end.
				setBuffer(new byte[Math.max(DEFAULT_BUFFER_SIZE, len + 8)]);
			}
			byte[] buffer = getBuffer();
			super.read_from(data, offset, len);
			Arrays.fill(buffer, len, buffer.length, (byte) 0);
			limit = len * 8;
			position = 0;
		}

		@Override
		public int unpack(int nbBits) {
			int value = super.unpack(nbBits);
			position += nbBits;
			return value;
		}

		@Override
		public void advance(int n) {
			super.advance(n);
			position += n;
		}

		int remaining() {
			return limit - position;
		}

		void skipRest() {
			position = Math.max(position, limit);
		}

		/** The next n bits (n <= remaining), most significant first, without reading them. */
		int look(int n) {
			// read_from put the packet at the start of the buffer
			byte[] buffer = getBuffer();
			int value = 0;
			for (int i = position; i < position + n; i++) {
				value = (value << 1) | ((buffer[i >> 3] >> (7 - (i & 7))) & 1);
			}
			return value;
		}

		@Override
		public String toString() {
			return "Bits[" + position + "/" + limit + "]";
		}
	}

}
