/*
 * Fetches a whole pack, keeps it as a Storage record under its own name, adds it to the settings
 * and registers its emoticons by reading that record back. The running flag and cancel check are
 * shared with EmoticonLoader as in the size probe.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.DisplayContext;
import unnamed.Event;
import unnamed.Storage;

/**
 * Downloads, stores and loads an emoticon pack; posts event 31 done, 33 storage full, 35 absent, 32 on error.
 */
final class EmoticonLoadThread extends Thread {
	private final EmoticonLoader loader;
	private final String name;
	private final DisplayContext context;

	EmoticonLoadThread(EmoticonLoader loader, String name, DisplayContext context) {
		this.loader = loader;
		this.name = name;
		this.context = context;
	}

	public final void run() {
		EmoticonLoader.setRunning(loader, true);
		// Error is the default; each branch below replaces it.
		int result = 32;
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(EmoticonLoader.emoticonDir + name);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				result = 35;
			} else {
				in = connection.openInputStream();
				// The body is read 1 KB at a time into memory, since Storage.write takes one
				// array; the whole pack must fit in the heap.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				if (!Storage.write(name, out.toByteArray())) {
					result = 33;
				} else {
					// Only after a successful write, so EmoticonPacks.load(name, true) finds the
					// record.
					MessengerApp.getInstance().getSettings().addEmoPack(name);
					EmoticonPacks.load(name, true);
					result = 31;
				}
			}
		} catch (IOException e) {
			result = 32;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
			EmoticonLoader.setRunning(loader, false);
		}
		if (!EmoticonLoader.checkCancelled(loader)) {
			context.handleEvent(new Event(null, result, null));
		}
	}
}
