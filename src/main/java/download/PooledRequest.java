/*
 * Adds a worker thread reference and a byte buffer to the base request; release also closes and
 * drops the buffer, and clearAll detaches the worker.
 */
package download;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import app.GameEngine;
import app.json.Request;
import app.json.ResponseListener;

public class PooledRequest extends Request {
	public final int READY = 0;
	public final int BUSY = 1;

	public boolean active = false;
	public Hashtable params2 = null;
	ByteArrayOutputStream buffer = null;
	public DownloadThread worker = null;
	public boolean done = false;

	public PooledRequest(long timeoutMs, ResponseListener listener) {
		super(timeoutMs, null, 1, listener);
	}

	@Override
	public void release() {
		super.release();
		if (buffer != null) {
			try {
				buffer.close();
				// buffer is set to null only when close succeeds.
				buffer = null;
			} catch (Exception e) {
				GameEngine.logError(-1035, e);
			}
		}
	}

	@Override
	public void clearAll() {
		super.clearAll();
		this.worker = null;
	}
}
