/*
 * encode packs each group of three bytes into 24 bits and emits four 6-bit alphabet characters,
 * padding a short last group with '='. decode shifts in 6 bits per recognised character and writes
 * three bytes after every fourth one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (RFC 2045 alphabet) encoding and decoding.
 */
public final class Base64Codec {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		// Exact output length: 4 characters per started group of 3 bytes; for 5 bytes, (5 + 2) / 3
		// * 4 = 8.
		StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length) {
				b |= (data[i + 1] & 0xFF) << 8;
			}
			if (i + 2 < data.length) {
				b |= data[i + 2] & 0xFF;
			}
			out.append(ALPHABET.charAt((b >> 18) & 63)).append(ALPHABET.charAt((b >> 12) & 63));
			// A last group of 1 byte ends in "==", a group of 2 bytes in a single "=".
			out.append(i + 1 < data.length ? ALPHABET.charAt((b >> 6) & 63) : '=');
			out.append(i + 2 < data.length ? ALPHABET.charAt(b & 63) : '=');
		}
		return out.toString();
	}

	/** Decodes base64 text; characters outside the alphabet (line breaks, '=') are skipped. */
	public static byte[] decode(byte[] text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length; i++) {
			// A negative byte becomes a negative char code, which indexOf never finds, so it is
			// skipped too.
			int v = ALPHABET.indexOf(text[i]);
			if (v < 0) {
				continue;
			}
			bits = (bits << 6) | v;
			if (++count == 4) {
				// write keeps only the low 8 bits, so the shifted values need no masking.
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		// Three leftover characters hold 18 bits, which is two bytes plus 2 spare bits; two hold
		// 12 bits, one byte plus 4. A single leftover character is dropped.
		if (count == 3) {
			out.write(bits >> 10);
			out.write(bits >> 2);
		} else if (count == 2) {
			out.write(bits >> 4);
		}
		return out.toByteArray();
	}
}
