/*
 * Collects writes in memory. On close, it copies them into recordData at offset and writes the
 * whole array as record recordId of the store storeName. The store is opened without being
 * created, so it must already exist. Store errors become IOException, and a full store gets its
 * own message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordUtil extends DataOutputStream {
	public ByteArrayOutputStream buffer;
	public int recordId;
	public byte[] recordData;
	public int offset;
	public String storeName;
	public static DataOutputStream openOutputStream(int id, byte[] data, int offset, String name) {
		return new RecordUtil(new ByteArrayOutputStream(), id, data, offset, name);
	}

	public void close() throws IOException {
		RecordStore store = null;
		try {
			buffer.flush();
			byte[] bytes = buffer.toByteArray();
			// recordData is changed in place, and the written bytes must fit after offset, or
			// arraycopy throws.
			System.arraycopy(bytes, 0, recordData, offset, bytes.length);
			store = RecordStore.openRecordStore(storeName, false);
			store.setRecord(recordId, recordData, 0, recordData.length);
		} catch (RecordStoreFullException e) {
			throw new IOException("储存空间已满");
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		} finally {
			// The store is closed even when the write fails; an error on close is only printed.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e2) {
					System.out.println("阿~~");
				}
			}
		}
	}
	
	private RecordUtil(ByteArrayOutputStream buffer, int id, byte[] data, int offset, String storeName) {
		super(buffer);
		this.buffer = buffer;
		this.recordId = id;
		this.recordData = data;
		this.offset = offset;
		this.storeName = storeName;
	}
}
