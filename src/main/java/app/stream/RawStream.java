package app.stream;

import connection.Connection;
import connection.ConnectionFactory;
import connection.StreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the stream connections that Connector creates by scheme (files, Bluetooth links). A
 * subclass opens its target in open() and moves bytes in read()/write(); this class hands out one
 * input and one output stream over them and closes the target once the connection and both streams
 * are closed.
 */
public abstract class RawStream implements ConnectionFactory, StreamConnection {
    protected boolean connected;
    /** 0 read only, 1 read and write. */
    protected int accessMode;
    protected int state;
    protected int inputStreamsAvailable = 1;
    protected int inputStreamsOpen;
    protected int outputStreamsAvailable = 1;
    protected int outputStreamsOpen;

    public abstract void open(String name, int mode, boolean timeouts);

    @Override
    public Connection openConnection(String name, int mode, boolean timeouts) {
        open(name, mode, timeouts);
        connected = true;
        if (accessMode == 0 && mode != 1) {
            accessMode = 1;
        }
        return this;
    }

    /** Reads up to len bytes of the target; -1 at its end. */
    protected int read(byte[] b, int off, int len) throws IOException {
        return readChunk(b, off, len);
    }

    /** Writes up to len bytes to the target and returns how many it took. */
    protected int write(byte[] b, int off, int len) throws IOException {
        return writeChunk(b, off, len);
    }

    protected int readChunk(byte[] b, int off, int len) throws IOException {
        return -1;
    }

    protected int writeChunk(byte[] b, int off, int len) throws IOException {
        throw new IOException("Stream not writable");
    }

    public int readBuffered(byte[] b, int off, int len) throws IOException {
        return read(b, off, len);
    }

    protected int writeRaw(byte[] b, int off, int len) throws IOException {
        return write(b, off, len);
    }

    public int available() throws IOException {
        return 0;
    }

    protected int getPosition() {
        return -1;
    }

    int position() {
        return getPosition();
    }

    protected void seek(int position) throws IOException {
        throw new IOException("Stream not seekable");
    }

    protected void flush() {
    }

    protected void checkOpen() throws IOException {
        if (!connected) {
            throw new IOException("Connection closed");
        }
    }

    protected void ensureOpen() {
        try {
            checkOpen();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public InputStream getInputStream() {
        ensureOpen();
        if (inputStreamsAvailable == 0) {
            throw sneakyThrow(new IOException("no more input streams available"));
        }
        --inputStreamsAvailable;
        ++inputStreamsOpen;
        return new SourceInputStream(this);
    }

    public OutputStream getOutputStream() {
        ensureOpen();
        if (accessMode == 0) {
            throw sneakyThrow(new IOException("Connection is read only"));
        }
        if (outputStreamsAvailable == 0) {
            throw sneakyThrow(new IOException("no more output streams available"));
        }
        --outputStreamsAvailable;
        ++outputStreamsOpen;
        return new SinkOutputStream(this);
    }

    @Override
    public InputStream openInputStream() {
        return getInputStream();
    }

    @Override
    public OutputStream openOutputStream() {
        return getOutputStream();
    }

    @Override
    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    @Override
    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    void closeSource() {
        --inputStreamsOpen;
        closeIfDone();
    }

    void closeSink() {
        --outputStreamsOpen;
        closeIfDone();
    }

    private void closeIfDone() {
        if (!connected && inputStreamsOpen <= 0 && outputStreamsOpen <= 0) {
            closeStreams();
        }
    }

    @Override
    public void close() {
        if (connected) {
            connected = false;
            closeIfDone();
        }
    }

    /** Releases the target once nothing uses it any more. */
    protected void closeStreams() {
        shutdown();
    }

    protected void shutdown() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
