/*
 * Manages the "jms" record store and loads resources packaged with the application. loadStore
 * creates or reads two records. Record 1 is a 22-byte header holding an int, the created and
 * updated times, the enabled flag and a version byte. Record 2 is a data buffer of the given size.
 * The other methods read resources by absolute path, as raw streams, copied bytes, string arrays,
 * PNG images or sound players.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceStore {
	public static Hashtable cache = new Hashtable();
	public static Hashtable tempCache;

	public static byte[] headerRecord;
	public static byte[] dataRecord;
	
	private static RecordStore recordStore = null;
	private static int recordIndex = 0;
	
    public static int dataSize;
    public static long createdTime;
    public static long updatedTime;
    public static boolean enabled;
    public static int version;
	
	
	private static void saveHeader() throws IOException {
		DataOutputStream o = RecordUtil.openOutputStream(1,headerRecord, 0, "jms");
        try {
            // Writes 4 + 8 + 8 + 1 + 1 = 22 bytes, exactly the header size; loadStore reads in the
            // same order, so the two must change together. writeByte keeps only the low 8 bits, so
            // version is kept correctly only in the range 0 to 255.
            o.writeInt(0);
            o.writeLong(createdTime);
            o.writeLong(updatedTime);
            o.writeBoolean(enabled);
            o.writeByte(version);

            o.flush();
        } finally {
            o.close();            
        }
    }
	
	public static void loadStore(int recordSize, String storeName, ProgressCounter progressCounter) throws IOException {
		tempCache=new Hashtable();
		try {
			openStore(true);       
            
            // Fewer than two records means a new store; adding the header first makes it record 1
            // and the data buffer record 2.
            if (recordStore.getNumRecords() < 2) {
                ResourceStore.headerRecord = new byte[22];
                recordStore.addRecord(headerRecord, 0, headerRecord.length);
                
                ResourceStore.createdTime = ResourceStore.updatedTime = System.currentTimeMillis();
                saveHeader();

                ResourceStore.dataSize = recordSize;
                ResourceStore.dataRecord = new byte[recordSize];
                recordStore.addRecord(dataRecord, 0, dataSize);                          
                
            } else {
                ResourceStore.headerRecord = recordStore.getRecord(1);
                ResourceStore.dataRecord = recordStore.getRecord(2);
                
                ResourceStore.dataSize = recordSize;
                
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(headerRecord, 0, 22));
                try {
                    in.readInt();
                    createdTime = in.readLong();
                    updatedTime = in.readLong();
                    enabled = in.readBoolean();
                    version = in.readUnsignedByte();
                } finally {
                    in.close();
                }
            }
		}catch(RecordStoreException e) {
			// Record store errors surface as an IOException carrying only the message.
			throw new IOException(e.getMessage());
		} finally {
			closeStore(false);
		}
	}
	
	
	
	public static DataInputStream openResource(String name) throws IOException {
		// The leading '/' makes the name absolute from the application root. getResourceAsStream
		// returns null for a missing resource, so the failure shows at the first read.
		return new DataInputStream(GameCanvas3.instance.getClass().getResourceAsStream('/' + name));
	} 
	
	public static ByteArrayInputStream readAllBytes(String name) throws IOException {
		InputStream inputstream = openResource(name);
		int j = 0;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		try {
			// Copies one byte at a time until end of stream, then returns a stream over the copy.
			while ((j = inputstream.read()) != -1) {
				bytearrayoutputstream.write(j);
			}
		} finally {
			bytearrayoutputstream.flush();
			inputstream.close();
			bytearrayoutputstream.close();
		}
        return new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
    }
	
	public static String[] readStringArray(String name, ProgressCounter progressCounter) throws IOException {
		String[] strings=null;
		
		DataInputStream s = openResource(name);
		try {
			// Format: an unsigned short count, then that many modified-UTF strings;
			// progressCounter, when given, is told about each string.
			int count = s.readUnsignedShort();
			strings = new String[count];
			for (int i=0; i<count; ++i) {
				strings[i]=s.readUTF();
				if (progressCounter!=null)
					progressCounter.increment(strings[i]);
			}
		} finally {
			s.close();
		}
		return strings;		
	}	
	
	public static Image loadImage(String name) throws IOException {
		// A name without a dot gets ".png": "bg" loads "/bg.png".
		if (name.indexOf(".") == -1)
		    name += ".png";
		return Image.createImage('/' + name);
	}
	
	public static SoundPlayer[] loadSoundPlayers(String name, ProgressCounter progressCounter) throws IOException {
		String[] names = readStringArray(name, progressCounter);
		SoundPlayer[] players = new SoundPlayer[names.length];
		for (int i=0; i<names.length; ++i) {
			try {
				// A sound that fails to open leaves a null slot and is not counted, so callers
				// must check each entry.
				players[i] = SoundPlayer.open(names[i]);
				if (progressCounter != null)
					progressCounter.increment(players[i]);
			} catch (Throwable e) {}
		}
		return players;		
	}	

	
	/** Close the RMS File; unless once is set, keep closing until it fails */
	private static void closeStore(boolean once) {
		try {
			// openStore(false) opens without creating; a missing store throws and the outer catch
			// ends the call. The loop then closes until the store's open count is used up and
			// closing throws.
			openStore(false);
			while (true) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
					break;
				}
				if (once) break;
			}			
		}catch(RecordStoreException e1) {}
		// Clearing the handle makes the next openStore open the store again.
		recordStore=null;
	}
	
	/** Open the RMS File */
	private static void openStore(boolean create) throws RecordStoreException {
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore("jms", create);
		}
	}

}
