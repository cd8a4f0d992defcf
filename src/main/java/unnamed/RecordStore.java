package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * A key to bytes store in one RMS record store of at most maxBytes; each record is the UTF key
 * followed by the data, and the oldest records make room for new ones.
 */
public final class RecordStore {
	private final int maxBytes;
	private final String name;

	public RecordStore(int maxBytes, String name) {
		this.maxBytes = maxBytes;
		this.name = name;
	}

	private javax.microedition.rms.RecordStore open() throws RecordStoreException {
		// true creates the store on first use.
		return javax.microedition.rms.RecordStore.openRecordStore(name, true);
	}

	private static void close(javax.microedition.rms.RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/** Record id of key, or -1. */
	private static int find(javax.microedition.rms.RecordStore rs, String key) throws RecordStoreException {
		// Only the first match counts; write updates an existing record, so each key has one.
		RecordEnumeration en = rs.enumerateRecords(new KeyRecordFilter(key), null, false);
		int id = en.hasNextElement() ? en.nextRecordId() : -1;
		en.destroy();
		return id;
	}

	/** Id of the oldest record other than skip, or -1. */
	private static int oldest(javax.microedition.rms.RecordStore rs, int skip) throws RecordStoreException {
		RecordEnumeration en = rs.enumerateRecords(null, null, false);
		int id = -1;
		while (en.hasNextElement()) {
			int next = en.nextRecordId();
			// The lowest id counts as oldest. setRecord keeps the id, so a rewritten record keeps
			// its age.
			if (next != skip && (id == -1 || next < id)) {
				id = next;
			}
		}
		en.destroy();
		return id;
	}

	/** The data stored under key, or null. */
	public final synchronized byte[] read(String key) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = open();
			int id = find(rs, key);
			if (id == -1) {
				return null;
			}
			byte[] record = rs.getRecord(id);
			// writeUTF puts a 2-byte big-endian key length first; the data follows. Key "ab" gives
			// offset 4.
			int offset = 2 + (((record[0] & 0xFF) << 8) | (record[1] & 0xFF));
			byte[] data = new byte[record.length - offset];
			System.arraycopy(record, offset, data, 0, data.length);
			return data;
		} catch (RecordStoreException e) {
			// A failure to open or read gives null, like a missing key.
			return null;
		} finally {
			close(rs);
		}
	}

	/** Stores data under key, dropping the oldest other records while the store would pass its size; false if it does not fit. */
	public final synchronized boolean write(String key, byte[] data) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// A key over 65535 encoded bytes throws an IOException, which returns false.
			out.writeUTF(key);
			out.write(data);
			byte[] record = bytes.toByteArray();
			rs = open();
			int id = find(rs, key);
			// The old record's size is subtracted because the new one replaces it.
			int old = id == -1 ? 0 : rs.getRecordSize(id);
			int drop;
			// The record being rewritten is never dropped. When no other record is left, the write
			// is tried anyway; an RMS failure then returns false.
			while (rs.getSize() - old + record.length > maxBytes && (drop = oldest(rs, id)) != -1) {
				rs.deleteRecord(drop);
			}
			if (id == -1) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(id, record, 0, record.length);
			}
			return true;
		} catch (IOException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			close(rs);
		}
	}

	public final synchronized void delete(String key) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = open();
			int id = find(rs, key);
			if (id != -1) {
				rs.deleteRecord(id);
			}
		} catch (RecordStoreException e) {
		} finally {
			close(rs);
		}
	}

	/** Removes every record by deleting the record store. */
	public final synchronized void clear() {
		try {
			// A missing store throws; that is ignored.
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	/** Bytes the device still has room for in this store. */
	public final synchronized int getFreeSpace() {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = open();
			return rs.getSizeAvailable();
		} catch (RecordStoreException e) {
			return 0;
		} finally {
			close(rs);
		}
	}
}
