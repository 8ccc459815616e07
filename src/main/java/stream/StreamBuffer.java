package stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** An in-memory byte buffer written through a DataOutputStream, as the index writer uses it. */
public class StreamBuffer extends ByteArrayOutputStream {
    private final DataOutputStream stream = new DataOutputStream(this);

    public DataOutputStream getStream() {
        return stream;
    }

    @Override
    public void flush() {
        // the data stream writes straight into this buffer (flushing it would call back here)
    }
}
