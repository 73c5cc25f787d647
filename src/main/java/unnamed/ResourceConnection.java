/*
 * Read-only StreamConnection over a classpath resource: input streams come from
 * getResourceAsStream on the stored path, output streams always fail, and close does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class ResourceConnection implements StreamConnection {

    private String path;
    
    public ResourceConnection(String path) {
        this.path = path;
    }
        
    public DataOutputStream openDataOutputStream() throws IOException {
        throw new IOException();
    }

    public OutputStream openOutputStream() throws IOException {
        throw new IOException();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /**
     * The path resolves against this class's package unless it starts with a slash, and a missing
     * resource becomes an IOException instead of a null stream.
     */
    public InputStream openInputStream() throws IOException {
        InputStream s = getClass().getResourceAsStream(path);
        if(s==null) throw new IOException();
        return s;
    }

    public void close() throws IOException {

    }    

}
