// Stand-in of the UI framework: an in-memory output stream that exposes its buffer.
package com.dalnorix.xul.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class XulMemoryOutputStream extends ByteArrayOutputStream {

    /** The internal buffer, not copied; only the first getDataSize() bytes are valid. */
    public synchronized byte[] getDataBuffer() {
        return buf;
    }

    public synchronized int getDataSize() {
        return count;
    }

    public synchronized InputStream toInputStream(int size) {
        return new ByteArrayInputStream(buf, 0, Math.min(size, count));
    }
}
