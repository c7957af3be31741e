// Stand-in for the Build Forge client API: conversions between strings and bytes.
package com.buildforge.services.common.text;

import java.nio.charset.StandardCharsets;

public final class StringConverter {
	private static final StringConverter INSTANCE = new StringConverter();

	private StringConverter() {
	}

	public static StringConverter get() {
		return INSTANCE;
	}

	public byte[] toLatin1(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public byte[] toUtf8Bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public String fromLatin1(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
