// Stand-in for the Build Forge client API: hexadecimal text (as Latin-1 bytes) to bytes and back.
package com.buildforge.services.common.text;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public final class Hex {
	private Hex() {
	}

	public static byte[] hexToBytes(byte[] hexAsLatin1) {
		return HexFormat.of().parseHex(new String(hexAsLatin1, StandardCharsets.ISO_8859_1));
	}

	public static byte[] bytesToHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes).getBytes(StandardCharsets.ISO_8859_1);
	}
}
