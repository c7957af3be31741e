// Stand-in for the Build Forge client API: small text helpers.
package com.buildforge.services.common.text;

public final class TextUtils {
	private TextUtils() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
