package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Buffers writes in memory. close copies them into recordData at offset and rewrites the whole
 * record recordId. The named store must already exist, because it is opened with create set to
 * false.
 */
public class RecordUtil extends DataOutputStream {
	public ByteArrayOutputStream buffer;
	public int recordId;
	public byte[] recordData;
	public int offset;
	public String recordName;
	public static DataOutputStream openOutputStream(int id, byte[] data, int offset, String name) {
		return new RecordUtil(new ByteArrayOutputStream(), id, data, offset, name);
	}

	public void close() throws IOException {
		RecordStore record = null;
		try {
			buffer.flush();
			byte[] temp = buffer.toByteArray();
			// Bytes running past the end of recordData throw IndexOutOfBoundsException, not
			// IOException.
			System.arraycopy(temp, 0, recordData, offset, temp.length);
			record = RecordStore.openRecordStore(recordName, false);
			record.setRecord(recordId, recordData, 0, recordData.length);
		} catch (RecordStoreFullException e) {
			throw new IOException("储存空间已满");
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		} finally {
			// The store is closed on every path; a failure to close is only printed.
			if (record != null) {
				try {
					record.closeRecordStore();
				} catch (RecordStoreException e2) {
					System.out.println("阿~~");
				}
			}
		}
	}
	
	private RecordUtil(ByteArrayOutputStream buffer, int id, byte[] data, int offset, String recordName) {
		super(buffer);
		this.buffer = buffer;
		this.recordId = id;
		this.recordData = data;
		this.offset = offset;
		this.recordName = recordName;
	}
}
