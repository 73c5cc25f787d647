/*
 * Keeps static streams and buffers for reading a bundled archive and the stores sp_user and
 * sp_data, and for writing data back into those stores. loadArchive copies the archive into
 * memory, and openStream or openArchiveStream give readers over it or over a store. A write goes
 * through openOutputStream, which records storeType and storeOffset, then through writes to
 * outputStream, and then through flushAndSave, which uses both values. Only one reader and one
 * writer exist at a time, because every call replaces the shared fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;

public class Messenger implements ScreenMetrics
{
	/**
	 * Built when the class loads; its constructor nulls the streams and zeroes archiveOffset.
	 */
	static private Messenger instance = new Messenger();
	static public DataInputStream inputStream;
	static public DataOutputStream outputStream;
	static public StreamConnection connection;
	static public BufferCopyStream recordBuffer;
	
	static public int archiveOffset;
	static public int storeType;
	static public int storeOffset;
	/**
	 * These are the full images written back: 128 bytes for sp_user and 27648 for sp_data. The
	 * archive buffer holds at most 20480 * 19 = 389120 bytes.
	 */
	static public byte[] userBuffer = new byte[128];
	static public byte[] archiveBuffer = new byte[20480 * 19];
	static public byte[] dataBuffer = new byte[27648];

	public Messenger() {
		inputStream = null;
		outputStream = null;
		connection = null;
		archiveOffset = 0;
	}
	
	static public void loadArchive() {
		try {
			// On any exception the method returns quietly, and the buffer keeps whatever bytes
			// arrived before it.
			connection = ConnectionFactory.openConnection("resource:///archive.dat");
			inputStream = connection.openDataInputStream();
			// A stream may deliver the archive in parts, so reads go on until it ends or the buffer is full.
			for (int n = 0, read; n < archiveBuffer.length && (read = inputStream.read(archiveBuffer, n, archiveBuffer.length - n)) > 0; n += read) {
			}
			inputStream.close();
			connection.close();
			inputStream = null;
			connection = null;
		} catch (Exception e) {
		}
	}
	
	public static int getArchiveOffset() {
		return archiveOffset;
	}
	
	/**
	 * Reads from offset to the buffer's end with no copy, and is kept in inputStream so that
	 * closeStreams can close it.
	 */
	public static DataInputStream openArchiveStream(int offset) {
		try {
			inputStream = new DataInputStream(new ByteArrayInputStream(archiveBuffer, offset, archiveBuffer.length - offset));
		} catch (Exception e) {
			inputStream = null;
		}
		return inputStream;
	}
	
	/**
	 * Mode 0 reads sp_user, mode 1 reads the archive from byte offset, and mode 2 reads sp_data. Any
	 * other mode returns whatever inputStream already held.
	 */
	static public DataInputStream openStream(int mode, int offset) {
		try {
			switch (mode) {
			case 0:
				connection = ConnectionFactory.openConnection("rms://sp_user");
				inputStream = connection.openDataInputStream();
				break;
			case 1:
				inputStream = new DataInputStream(new ByteArrayInputStream(archiveBuffer, offset, archiveBuffer.length - offset));
				break;
			case 2:
				connection = ConnectionFactory.openConnection("rms://sp_data");
				inputStream = connection.openDataInputStream();
				break;
			}
		} catch ( Exception e) {
			inputStream = null;
			connection = null;
		}
		return inputStream;
	}
	
	/**
	 * Only types 0 and 2 create a buffer. Any other type returns the previous outputStream and
	 * leaves storeType and storeOffset unchanged.
	 */
	static public DataOutputStream openOutputStream(int type, int offset) {
		try {
			switch (type) {
			case 0:
				recordBuffer = new BufferCopyStream();
				outputStream = new DataOutputStream(recordBuffer);
				Messenger.storeType = type;
				Messenger.storeOffset = offset;
				break;
			case 2:
				recordBuffer = new BufferCopyStream();
				outputStream = new DataOutputStream(recordBuffer);
				Messenger.storeType = type;
				Messenger.storeOffset = offset;
				break;
			}
			
		} catch (Throwable e) {
			outputStream = null;
		}
		
		return outputStream;
	}
	
	static public void closeStreams() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Throwable e) {
		}
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Read-modify-write. The store's current image is loaded first; if that read fails, the buffer
	 * keeps its old bytes. The buffered bytes are then copied in at storeOffset, and the whole 128-
	 * or 27648-byte image is written back. Reading after copyTo would overwrite the new bytes.
	 */
	static public void flushAndSave() {
		try {
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
		} catch (Throwable e) {
		}
		try {
			switch (storeType) {
			case 0:
				try {
					connection = ConnectionFactory.openConnection("rms://sp_user");
					inputStream = connection.openDataInputStream();
					// One read may return fewer bytes than the buffer holds; any bytes it does not
					// fill keep their earlier contents.
					inputStream.read(userBuffer);
					inputStream.close();
					connection.close();
				} catch (Throwable e) {
					
				}
				recordBuffer.copyTo(userBuffer, storeOffset);
				connection = ConnectionFactory.openConnection("rms://sp_user");
				outputStream = connection.openDataOutputStream();
				outputStream.write(userBuffer, 0, userBuffer.length);
				outputStream.close();
				connection.close();
				break;
			case 2:
				try {
					connection = ConnectionFactory.openConnection("rms://sp_data");
					inputStream = connection.openDataInputStream();
					inputStream.read(dataBuffer);
					inputStream.close();
					connection.close();
				} catch (Throwable e) {
					
				}
				recordBuffer.copyTo(dataBuffer, storeOffset);
				connection = ConnectionFactory.openConnection("rms://sp_data");
				outputStream = connection.openDataOutputStream();
				outputStream.write(dataBuffer, 0, dataBuffer.length);
				outputStream.close();
				connection.close();
				break;
			}
		} catch (Throwable e) {
		}
		// The buffer is dropped and a collection is requested, so a new write must start again
		// with openOutputStream.
		try {
			if (recordBuffer != null) {
				recordBuffer.close();
				recordBuffer = null;
				System.gc();
			}
		} catch (Throwable e) {
		}
	}
}
