package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Storage;

/**
 * Registry of the emoticons of the loaded packs. A pack is a sequence of entries: UTF emoticon
 * text, int length, that many bytes of image; each entry becomes a LazyImage.
 */
public final class EmoticonPacks {
	private static final Hashtable images = new Hashtable();
	private static final Vector codes = new Vector();

	private EmoticonPacks() {
	}

	/** Registers the emoticons of the pack at path, a jar resource or (fromStore) a Storage record; false if it is absent. */
	public static synchronized boolean load(String path, boolean fromStore) {
		InputStream in;
		if (fromStore) {
			byte[] data = Storage.read(path);
			in = data == null ? null : new ByteArrayInputStream(data);
		} else {
			in = AppMIDlet.getInstance().getClass().getResourceAsStream(path);
		}
		if (in == null) {
			return false;
		}
		DataInputStream dis = new DataInputStream(in);
		int offset = 0;
		// A truncated entry also ends the loop. The entries before it stay registered, and load
		// still returns true.
		try {
			while (true) {
				int nameLength;
				try {
					// Running out of data on an entry's first field is the normal end of the pack.
					nameLength = dis.readUnsignedShort();
				} catch (IOException end) {
					break;
				}
				byte[] name = new byte[nameLength];
				dis.readFully(name);
				int length = dis.readInt();
				// The image bytes are only skipped here. LazyImage reads them later from the entry
				// offset.
				dis.readFully(new byte[length]);
				add(new String(name, "UTF-8"), new LazyImage(path, fromStore, offset));
				// Start of the next entry. For example, a 3-byte name and a 100-byte image give 2
				// + 3 + 4 + 100 = 109.
				offset += 2 + nameLength + 4 + length;
			}
		} catch (IOException e) {
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	private static void add(String code, LazyImage image) {
		// A code already known takes the newer image but keeps its place in codes.
		if (images.put(code, image) != null) {
			return;
		}
		int i = 0;
		// Inserted after every code at least as long: longest first, equal lengths in arrival
		// order.
		while (i < codes.size() && ((String) codes.elementAt(i)).length() >= code.length()) {
			i++;
		}
		codes.insertElementAt(code, i);
	}

	/** The emoticon texts, longest first. */
	public static synchronized String[] getCodes() {
		String[] result = new String[codes.size()];
		codes.copyInto(result);
		return result;
	}

	/** The image of an emoticon text, or null. */
	public static synchronized Image getImage(String code) {
		LazyImage image = (LazyImage) images.get(code);
		return image == null ? null : image.getImage();
	}
}
