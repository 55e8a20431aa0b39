/*
 * Reads big-endian values from the start of the array, masking each byte with 0xff so its sign
 * does not spread.
 */
package com.ralvovex.codec.mjpeg;

/**
 * Reads big-endian unsigned values from the bytes of a QuickTime file.
 */
public class Utils {

	/**
	 * Returns long because four bytes can exceed Integer.MAX_VALUE: ff ff ff ff gives 4294967295.
	 */
	public static long getUInt(byte[] b) {
		return ((long) (b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static int getUShort(byte[] b) {
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}
}
