/*
 * Manages a stream connection to a device reached by URL, opening it on a background thread and
 * turning connection-state events into hook calls. open registers an event-bus listener keyed by
 * the device address and starts a thread that runs connect, which opens the connection and its
 * input and output streams. close calls onClose, releases the streams on another thread and
 * removes the listener. Events for the address carry a state string that sets the numeric state,
 * shows a localized message and calls the matching overridable hook. The connecting and closing
 * flags make repeated open or close calls return early instead of starting a second thread.
 */
package device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.GameEngine;
import app.catalog.SentenceBundle;
import connection.Connector;
import connection.StreamConnection;
import app.events.EventBus;

public class StreamDevice implements Device {

	protected volatile boolean opened = false;
	protected String url = null;
	protected InputStream input = null;
	protected OutputStream output = null;
	protected volatile boolean closing = false;
	protected volatile long closedTime = 0L;
	protected volatile boolean connecting = false;
	protected volatile long lastTime = 0L;
	protected volatile boolean failed = false;
	public volatile String address = null;
	public volatile boolean reconnect = true;
	boolean dirty = false;
	public volatile String name;
	boolean enabled = false;
	/**
	 * Set from events: 1 connected, 4 disconnected, 0 connecting, -1 failed; it stays -100 until
	 * the first recognised event.
	 */
	protected volatile int state = -100;
	volatile StreamConnection connection = null;
	EventBus.Listener listener;

	public StreamDevice(String url, String name) {
		this.listener = new EventBus.Listener() {
			@Override
			public void onEvent(String type, Object value) {
				// Only events whose type equals this device's address are handled, and a value
				// other than the five known strings is ignored.
				if (type.equals(StreamDevice.this.address)) {
					String state = (String) value;
					if (state.equals("stop")) {
						// A stop event closes the device before calling onStop.
						StreamDevice.this.close();
						StreamDevice.this.onStop();
					} else if (state.equals("connected")) {
						GameEngine.logWarning(StreamDevice.this.name + GameEngine.getLocalizedString(397));
						GameEngine.showMessage(StreamDevice.this.name + GameEngine.getLocalizedString(397));
						StreamDevice.this.state = 1;
						StreamDevice.this.onConnected();
					} else if ((state.equals("disconnected"))) {
						StreamDevice.this.resetState();
						GameEngine.logWarning(StreamDevice.this.name + GameEngine.getLocalizedString(398));
						GameEngine.showMessage(StreamDevice.this.name + GameEngine.getLocalizedString(398));
						StreamDevice.this.state = 4;
						StreamDevice.this.onDisconnected();
					} else if ((state.equals("connecting"))) {
						StreamDevice.this.resetState();
						GameEngine.logWarning(StreamDevice.this.name + GameEngine.getLocalizedString(399));
						GameEngine.showMessage(StreamDevice.this.name + GameEngine.getLocalizedString(399));
						StreamDevice.this.state = 0;
						StreamDevice.this.onConnecting();
					} else if ((state.equals("failed"))) {
						StreamDevice.this.resetState();
						GameEngine.logWarning(StreamDevice.this.name + GameEngine.getLocalizedString(400));
						GameEngine.showMessage(StreamDevice.this.name + GameEngine.getLocalizedString(400));
						StreamDevice.this.state = -1;
						StreamDevice.this.onConnectFailed();
					}
				}
			}
		};
		this.url = url;
		this.address = url.split("://")[1].split(";")[0];
		this.name = name;
	}

	public void writeAll(byte[] arr) {
		write(arr, 0, arr.length);
	}

	/**
	 * With no output stream open the bytes are dropped, and write errors are logged rather than
	 * thrown, unlike writeByte.
	 */
	public void write(byte[] arr, int offset, int length) {
		try {
			if (this.output != null) {
				this.output.write(arr, offset, length);
			}
		} catch (Exception e) {
			GameEngine.logError(-1171, e);
		}
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean open() {
		// While a connect is in progress open does nothing and still returns true; connect clears
		// the flag on success and on failure.
		if (this.connecting) {
			return true;
		}
		// The listener is added before the connect thread starts, so events for this address that
		// arrive during the connect are delivered.
		EventBus.getInstance().addListener(this.address, this.listener);
		this.connecting = true;
		new Thread() {
			@Override
			public void run() {
				StreamDevice.this.connect();
			}
		}.start();
		onStarting();
		return true;
	}

	@Override
	public String getUrl() {
		return this.url;
	}

	@Override
	public void close() {
		GameEngine.logWarning("Close BLueTooth " + this.address);
		// closing stays true until closeStreams finishes on its own thread, so close calls made in
		// between return at once.
		if (this.closing) {
			return;
		}
		this.closing = true;
		onClose();
		new Thread() {
			@Override
			public void run() {
				StreamDevice.this.closeStreams();
			}
		}.start();
		EventBus.getInstance().removeListener(this.address, this.listener);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public boolean isMrDevice() {
		// A null name makes this throw NullPointerException.
		return this.name.startsWith("MR");
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Each field is set to null before its stream is closed, so readers and writers see null and
	 * skip it; the connection is closed in a separate try, so a stream error does not keep it
	 * open.
	 */
	final void closeStreams() {
		GameEngine.logWarning("StreamGpsDevice._close " + this.address);
		releaseResources();
		try {
			if (this.input != null) {
				InputStream hadInput = this.input;
				this.input = null;
				hadInput.close();
			}
			this.input = null;
			if (this.output != null) {
				OutputStream hadOutput = this.output;
				this.output = null;
				hadOutput.close();
			}
			this.output = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (this.connection != null) {
				this.connection.close();
			}
			this.connection = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.closedTime = System.currentTimeMillis();
		this.closing = false;
	}

	/**
	 * Runs on the thread started by open; on success it stamps lastTime, clears connecting and
	 * calls onStarted(true).
	 */
	final boolean connect() {
		String msg = null;
		try {
			if (false) {
				throw ((IOException) null);
			}
			this.connection = (StreamConnection) Connector.open(this.url);
			this.input = this.connection.openInputStream();
			this.output = this.connection.openOutputStream();
			this.lastTime = System.currentTimeMillis();
			this.connecting = false;
			onStarted(true);
			return true;
		} catch (IOException ioException) {
			String deviceName = GameEngine.getStringSetting("gps_device_name", null);
			// The message uses the gps_device_name setting, or an empty string when unset, and the
			// exception message.
			msg = SentenceBundle.formatById(17, "name", deviceName == null ? "" : deviceName, "reason", ioException.getMessage());
		} catch (Exception e) {
			// Other exceptions get a localized message with the URL and are also logged.
			msg = GameEngine.getLocalizedString(1233) + ":" + this.url + " Ex:" + e.getMessage() + "!";
			GameEngine.logException(e);
		}
		if (msg != null) {
			GameEngine.showTimedMessage(msg, 5, true);
			GameEngine.logTrace(msg);
		}
		// A failed attempt tears down anything partly opened, records the time and sets failed,
		// then clears connecting so a later open can retry.
		closeStreams();
		this.lastTime = System.currentTimeMillis();
		this.failed = true;
		this.connecting = false;
		return false;
	}

	protected void onClose() {
		throw null;
	}

	public void onConnectFailed() {
	}

	public void onConnected() {
		throw null;
	}

	public void onConnecting() {
	}

	public void onDisconnected() {
	}

	public void onStop() {
	}

	protected void releaseResources() {
		throw null;
	}

	protected void onStarted(boolean started) {
		throw null;
	}

	protected void onStarting() {
		throw null;
	}
	
	public int read(byte[] arr) throws IOException {
		return readInto(arr, 0, arr.length);
	}

	/**
	 * Returns 0 when no input stream is open, which callers cannot tell apart from a read of zero
	 * bytes; read errors are logged and rethrown.
	 */
	public int readInto(byte[] arr, int offset, int length) throws IOException {
		try {
			if ((this.input == null))
				return 0;
			return ((this.input.read(arr, offset, length)));
		} catch (IOException e) {
			GameEngine.logError(-1171, e);
			throw e;
		}
	}

	public void resetState() {
	}

	/** When the last connect attempt ended. */
	public long getLastTime() {
		return this.lastTime;
	}

	/**
	 * Derives the address the same way the constructor does, so getAddress and event matching use
	 * the new URL.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.address = url.split("://")[1].split(";")[0];
	}

	/**
	 * With no output stream the byte is dropped; write errors are logged and then rethrown.
	 */
	public void writeByte(byte value) throws IOException {
		try {
			if ((this.output != null))
				this.output.write(value);
			return;
		} catch (IOException e) {
			GameEngine.logError(-1171, e);
			throw e;
		}
	}
}
