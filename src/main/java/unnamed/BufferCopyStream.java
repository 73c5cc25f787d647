/*
 * Copies everything written so far from the stream's internal buffer into a caller's array,
 * starting at a given offset in that array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BufferCopyStream extends ByteArrayOutputStream
{
    public void copyTo(final byte[] dest, final int destPos) throws IOException {
        System.arraycopy(super.buf, 0, dest, destPos, super.count);
    }
}
