/*
 * Stand-in for the VeldaNo host's bit reader (the host is not served by any registry): reads
 * bits, most significant first, and Exp-Golomb codes from a byte array.
 */
package com.veldano.util;

public class ParsableBitArray {

	private final byte[] data;

	private int bitPosition;

	public ParsableBitArray(byte[] data) {
		this.data = data;
	}

	public boolean readBit() {
		boolean bit = (data[bitPosition >> 3] & (0x80 >> (bitPosition & 7))) != 0;
		bitPosition++;
		return bit;
	}

	/**
	 * Reads up to 32 bits as an unsigned value.
	 */
	public int readBits(int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 1) | (readBit() ? 1 : 0);
		}
		return value;
	}

	public int readUnsignedExpGolombCodedInt() {
		int leadingZeros = 0;
		while (!readBit()) {
			leadingZeros++;
		}
		return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
	}

	/**
	 * Maps 1, 2, 3, 4 to 1, -1, 2, -2.
	 */
	public int readSignedExpGolombCodedInt() {
		int code = readUnsignedExpGolombCodedInt();
		return ((code & 1) == 1 ? 1 : -1) * ((code + 1) / 2);
	}

}
