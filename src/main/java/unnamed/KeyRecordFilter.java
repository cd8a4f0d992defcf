/*
 * Record store filter that keeps the records whose data starts with a writeUTF-style string equal
 * to the given key. A record that cannot be read, for example one shorter than its length prefix,
 * does not match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

final class KeyRecordFilter implements RecordFilter {
	private final String key;
	KeyRecordFilter(String filterKey) {
		key = filterKey;
	}
	public final boolean matches(byte[] recordData) {
		ByteArrayInputStream inputStream = null;
		DataInputStream dataInput = null;
		try {
			inputStream = new ByteArrayInputStream(recordData);
			dataInput = new DataInputStream(inputStream);
			// Only the leading string is read; the rest of the record is ignored.
			String recordKey = dataInput.readUTF();
			return key.equals(recordKey);
		} catch (IOException ignored) {
		} finally {
			try {
				dataInput.close();
			} catch (IOException ignored) {
			}
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
		return false;
	}
}
