// Stand-in for the Build Forge client API: hexadecimal text (as Latin-1 bytes) to bytes and back.
package com.buildforge.services.common.text;

public final class Hex {
	private static final byte[] DIGITS = "0123456789abcdef".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	private Hex() {
	}

	public static byte[] hexToBytes(byte[] hexAsLatin1) {
		if (hexAsLatin1.length % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] bytes = new byte[hexAsLatin1.length / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (digit(hexAsLatin1[2 * i]) << 4 | digit(hexAsLatin1[2 * i + 1]));
		}
		return bytes;
	}

	public static byte[] bytesToHex(byte[] bytes) {
		byte[] hex = new byte[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = DIGITS[(bytes[i] >> 4) & 15];
			hex[2 * i + 1] = DIGITS[bytes[i] & 15];
		}
		return hex;
	}

	private static int digit(byte b) {
		int d = Character.digit((char) (b & 0xff), 16);
		if (d < 0) {
			throw new IllegalArgumentException("Not a hex digit: " + (char) (b & 0xff));
		}
		return d;
	}
}
