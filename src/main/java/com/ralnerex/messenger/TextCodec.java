package com.ralnerex.messenger;

import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding of texts (UTF-8 bytes as %XX, letters, digits and "-_.~" kept) for URLs and for
 * networks whose texts need it; unnamed.MessageUtils.decode undoes it.
 */
public final class TextCodec {
	private static final TextCodec instance = new TextCodec();
	private static final String HEX = "0123456789ABCDEF";

	private TextCodec() {
	}

	/** The codec for texts sent on network n. */
	public static TextCodec forNetwork(Network n) {
		// Every network gets the same instance; n is not consulted.
		return instance;
	}

	public static String encode(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform encoding only if UTF-8 is unsupported.
			bytes = text.getBytes();
		}
		StringBuffer out = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
				out.append((char) b);
			} else {
				// Each other byte becomes "%" and two upper-case hex digits: a space gives "%20",
				// and é (UTF-8 C3 A9) gives "%C3%A9".
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return out.toString();
	}
}
