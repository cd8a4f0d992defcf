/*
 * Probes a pack under EmoticonLoader.emoticonDir without reading its body, so the caller can
 * compare the pack's length with free storage before downloading. The loader is marked running for
 * the request and cleared in finally, whatever the outcome.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.DisplayContext;
import unnamed.Event;
import unnamed.Storage;

/**
 * Asks the server for an emoticon pack's size and posts event 34 {size, free bytes}, 35 if absent, 32 on error.
 */
final class EmoticonLoadAsyncThread extends Thread {
	private final EmoticonLoader loader;
	private final String name;
	private final DisplayContext context;

	EmoticonLoadAsyncThread(EmoticonLoader loader, String name, DisplayContext context) {
		this.loader = loader;
		this.name = name;
		this.context = context;
	}

	public final void run() {
		EmoticonLoader.setRunning(loader, true);
		HttpConnection connection = null;
		Event result;
		try {
			connection = (HttpConnection) Connector.open(EmoticonLoader.emoticonDir + name);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				result = new Event(null, 35, null);
			} else {
				// getLength gives -1 when the server sends no length.
				result = new Event(null, 34, new int[] { (int) connection.getLength(), Storage.getFreeSpace() });
			}
		} catch (IOException e) {
			result = new Event(null, 32, null);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
			EmoticonLoader.setRunning(loader, false);
		}
		// Checked after the running flag clears, so a pack cancelled meanwhile posts nothing.
		if (!EmoticonLoader.checkCancelled(loader)) {
			context.handleEvent(result);
		}
	}
}
