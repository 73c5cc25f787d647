/*
 * Presents record 1 of a named RMS record store as a StreamConnection. Reading opens the store,
 * copies record 1 into memory and closes the store at once; it fails with
 * RecordUnavailableException when the store is missing or empty. Writing only fills an in-memory
 * buffer. close is what stores the bytes, adding a record to an empty store or otherwise
 * overwriting record 1. Each direction can be opened once, until close clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreConnection implements StreamConnection
{
    private String storeName;
    private ByteArrayInputStream inputBuffer;
    private ByteArrayOutputStream outputBuffer;
    
    public RecordStoreConnection(final String storeName) {
        this.storeName = storeName;
    }
    
    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.openInputStream());
    }
    
    public InputStream openInputStream() throws IOException {
        RecordStore store = null;
        if (this.inputBuffer != null) {
            // A second openInputStream before close is refused in the same way as a missing
            // record.
            throw new RecordUnavailableException();
        }
        try {
            // false means a missing store is not created; that case throws a RecordStoreException,
            // which ends in RecordUnavailableException below.
            store = RecordStore.openRecordStore(this.storeName, false);
            if (store.getNumRecords() <= 0) {
                throw new RecordUnavailableException();
            }
            this.inputBuffer = new ByteArrayInputStream(store.getRecord(1));
        }
        catch (RecordStoreException ex2) {
            throw new RecordUnavailableException();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex3) {}
            }
        }
        return this.inputBuffer;
    }
    
    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.openOutputStream());
    }
    
    public OutputStream openOutputStream() throws IOException {
        if (this.outputBuffer != null) {
            throw new IOException("already created OutputStream for RecordStore");
        }
        // The buffer starts at 1024 bytes and grows as more is written.
        this.outputBuffer = new ByteArrayOutputStream(1024);
        return this.outputBuffer;
    }
    
    public void close() throws IOException {
        if (this.inputBuffer != null) {
            try {
                this.inputBuffer.close();
            }
            catch (Throwable t) {}
            this.inputBuffer = null;
        }
        if (this.outputBuffer != null) {
            RecordStore store = null;
            try {
                // true creates the store when it does not exist yet, so pending output can be
                // written to a new store.
                store = RecordStore.openRecordStore(this.storeName, true);
                if (store.getNumRecords() <= 0) {
                    store.addRecord(this.outputBuffer.toByteArray(), 0, this.outputBuffer.size());
                }
                else {
                    store.setRecord(1, this.outputBuffer.toByteArray(), 0, this.outputBuffer.size());
                }
            }
            catch (RecordStoreException ex) {
                // If the store could not be opened, store stays null and the buffer is kept for
                // another close to try again; if it opened but the write failed, the finally block
                // discards the buffer.
                throw new IOException(ex.toString());
            }
            finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch (Exception ex2) {}
                    this.outputBuffer = null;
                }
            }
            this.outputBuffer = null;
        }
    }
}
