/*
 * Converts between bytes and standard Base64 text, using the A–Z, a–z, 0–9, + and / alphabet with
 * = padding. encode maps each 3-byte group to 4 characters, and decode uses the codes table built
 * in the static block to turn characters back into 6-bit values.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

/**
 * <p>Base64 encoding and decoding.</p>
 */
public class TunnelBase64 {

	private static final char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

	protected static final String encode(byte[] buf) {
		int size = buf.length;
		// Room for 4 characters per started group of 3 bytes; 4 bytes give ((4+2)/3)*4 = 8.
		char ar[] = new char[((size + 2) / 3) * 4];
		int a = 0;
		int i = 0;
		while (i < size) {
			byte b0 = buf[i++];
			byte b1 = (i < size) ? buf[i++] : 0;
			byte b2 = (i < size) ? buf[i++] : 0;
			int mask = 0x3F;
			ar[a++] = alphabet[(b0 >> 2) & mask];
			ar[a++] = alphabet[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
			ar[a++] = alphabet[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
			ar[a++] = alphabet[b2 & mask];
		}
		// The cases fall through. One leftover byte replaces the last two characters with '=', and
		// two leftover bytes replace one, so "ab" becomes "YWI=".
		switch (size % 3) {
		case 1:
			ar[--a] = '=';
		case 2:
			ar[--a] = '=';
		}
		return new String(ar);
	}

	/**
	 * Returns an array of bytes containing the decoded representation of the
	 * String <code>s</code>.
	 * 
	 * @param s
	 *            the encoded representation of the data.
	 * @return decoded representation of <code>s</code>
	 */
	protected static final byte[] decode(String s) {
		int i;

		byte[] bytes = s.getBytes();
		int size = bytes.length;

		for (i = 0; i < bytes.length; i++) {
			if (bytes[i] <= ' ')
				size--;
		}

		// The length comes from the count of non-whitespace characters, less one byte for each
		// trailing '='. "QQ==" gives 3 - 2 = 1.
		int resultLength = ((size + 3) / 4) * 3;
		int a = 0;
		int shift = 0;
		int index = 0;

		int last = bytes.length;

		while (last > 0) {
			if (bytes[last - 1] <= ' ') {
				last--;
			} else {
				break;
			}
		}

		if ((size > 0) && (bytes[last - 1] == '='))
			resultLength--;
		if ((size > 1) && (bytes[last - 2] == '='))
			resultLength--;

		byte[] result = new byte[resultLength];

		for (i = 0; i < bytes.length; i++) {
			if (bytes[i] <= ' ')
				continue;

			byte current = codes[bytes[i]];

			if (current >= 0) {
				// Each valid character adds 6 bits, and once 8 or more are pending the top 8 are
				// emitted. Characters that map to -1, such as '=', are skipped.
				a <<= 6;
				shift += 6;
				a |= current;

				if (shift >= 8) {
					shift -= 8;
					result[index++] = (byte) ((a >> shift) & 0xFF);
				}
			}
		}

		return result;
	}

	private static final byte[] codes = new byte[256];


	static {
		for (int i = 0; i < 256; i++)
			codes[i] = -1;

		for (int i = 'A'; i <= 'Z'; i++)
			codes[i] = (byte) (0 + (i - 'A'));
		for (int i = 'a'; i <= 'z'; i++)
			codes[i] = (byte) (26 + (i - 'a'));
		for (int i = '0'; i <= '9'; i++)
			codes[i] = (byte) (52 + (i - '0'));
		codes['+'] = 62;
		codes['/'] = 63;
	}

}
