/*
 * Bridges a Bluetooth RFCOMM socket to ring-buffered streams: callers write into outBuffer and
 * read from inBuffer through the streams from openOutputStream and openInputStream, while
 * WriteThread drains outBuffer into the socket and ReadThread copies socket input into inBuffer.
 * open parses the connection string and starts a MonitorThread, which every two seconds checks
 * health and calls connect or disconnect. connect starts a fresh writer and reader on success, and
 * disconnect stops them. Progress is published on the EventBus under the device address. The state
 * field, lastReadTime and the failure counters are volatile because the monitor, reader and writer
 * threads all use them.
 */
package bluetooth;

import app.GameEngine;
import app.stream.RawStream;
import app.util.ByteRingBuffer;
import app.util.RingBufferInputStream;
import app.util.RingBufferOutputStream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.events.EventBus;

import com.seltevan.android.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothLink  extends RawStream {
	
	/**
	 * Passed to WriteThread as its chunk size and pause: at most 128 bytes per socket write, then
	 * a 10 ms sleep.
	 */
	final int bufferSize = 128;
	final int writeDelay = 10;
	final int unusedOffset = -3;
	
	/**
	 * connect sets stateConnecting, stateConnected or stateDisconnected; the monitor treats any
	 * value other than stateConnected as needing a reconnect.
	 */
	final int stateDisconnected = 0;
	final int stateConnecting = 1;
	final int stateFailed = 2;
	final int stateConnected = 5;
	
	
	
	/**
	 * Counts ReadThread exceptions and is reset whenever a read call returns; above 10 the monitor
	 * restarts the link.
	 */
	volatile int readFailures = 0;
	/**
	 * Updated on every received batch and reset before each connect, so the two-minute idle check
	 * starts fresh after a reconnect.
	 */
	volatile long lastReadTime = System.currentTimeMillis();
	
	WriteThread writer = null;
	ReadThread reader = null;
	
	BluetoothSocket socket = null;
	 
	/**
	 * Each direction buffers up to 16 KiB between the caller and the socket threads.
	 */
	ByteRingBuffer outBuffer = new ByteRingBuffer(1024*16);
	ByteRingBuffer inBuffer = new ByteRingBuffer(1024*16);
	
	RingBufferOutputStream outputStream = new RingBufferOutputStream(outBuffer);
	RingBufferInputStream inputStream = new  RingBufferInputStream(inBuffer);
	
	OutputStream socketOut = null;
	InputStream socketIn = null;
	
	private static final   UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	MonitorThread monitor = null;
	volatile int state = stateDisconnected;
	String address = null;
	 
	/**
	 * Both default to true and can be switched off through options in open's connection string.
	 */
	boolean autoSendAlive = true;
	boolean autoReconnect = true;
	
	public static final int defaultMode = 0;
	
	@Override
	protected void closeStreams() {
		if(monitor != null){
			// The flag is set before disconnecting because the monitor checks it before its
			// reconnect step.
			monitor.stopRequested = true;
			monitor = null;
		}
		disconnect();
	}

	@Override
	protected int read(byte[] buffer, int offset, int length) {
	
		return 0;
	}
	@Override
	protected int write(byte[] buffer, int offset, int length) {
		
		return 0;
	}
	
	class MonitorThread extends Thread{
		boolean stopRequested = false;
		@Override
		public void run() {
			while(!stopRequested){
				try {
					// any state other than connected is reset before reconnecting
					boolean restart = state != stateConnected;
					if(state == stateConnected){
						int errCount = (writer != null) ? writer.errorCount : 0;
						if( errCount > 10 || readFailures > 10 ){
							restart = true;
						}else if(autoReconnect && System.currentTimeMillis() - lastReadTime>1000*60*2){
							restart = true;
						}
					}
					/*
					 * def. disconnected state
					 */
					if(state!=stateDisconnected && restart){
						// Stops the threads and drops the socket, then pauses 1.5 s before the
						// reconnect below.
						disconnect();
						EventBus.getInstance().publish(address, "disconnected");
						Thread.sleep(1500);
					}
					/*
					 * def: connect again.
					 */
					if(!stopRequested && state != stateConnected){
						lastReadTime = System.currentTimeMillis();
						// connect may throw; the loop's catch prints the exception and the next
						// pass tries again.
						connect();
					}
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	void connect() throws IOException{
		// A second call while a connection attempt is in progress returns at once.
		if(state == stateConnecting)
			return;
		state = stateConnecting;
		EventBus.getInstance().publish(address, "connecting");
		// open socket and stream
		String deviceAddress = address;
		
		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, the method returns with state still stateConnecting; the monitor's
		// next pass sees a non-connected state, disconnects and retries.
		if(!blueAdapter.isEnabled()){
			MainActivity.instance.requestBluetoothEnable(null);
			GameEngine.logWarning("BlueTooth Adapter is not enable");
			return;
		}
    	BluetoothDevice device = blueAdapter.getRemoteDevice(deviceAddress);
    	
		boolean connected = false;
		try {
			blueAdapter.cancelDiscovery();
			/*
			 * first try the hidden createRfcommSocket(int) method, then fall back to the SPP service record
			 */
			try {
				// Reflection reaches createRfcommSocket(int), which is called with channel 1; any
				// failure is logged and leaves connected false.
				Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				
				socket = (BluetoothSocket) m.invoke(device, 1);
				socket.connect();
				connected = true;
			}catch(Exception e) {
				GameEngine.logWarning(" Bluetooth Socket Connect failed with createRfcommSocket("+deviceAddress+") reson:"+e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when cancelDiscovery throws; the error is rethrown as an IOException to the
			// monitor.
			throw new IOException(e.getMessage());
		}
		if(!connected)
		{
			// Fallback: close any half-opened socket, wait 500 ms, then connect through the
			// service record for sppUuid; on failure the socket is closed and nulled.
			try {
				if (socket != null) {
					socket.close();
					socket = null;
					Thread.sleep(500);
				}
				socket = device.createRfcommSocketToServiceRecord(sppUuid);
				socket.connect();
			} catch (Exception e) {
				try {
					if (socket != null) {
						socket.close();
						socket = null;
						Thread.sleep(500);
					}
				} catch (Exception e1) {
			    }
			}
			
		}
		 
		// Each successful connection creates a new writer and reader that share the same ring
		// buffers.
		if(socket !=null && socket.isConnected()) {
			socketOut = socket.getOutputStream();
			socketIn = socket.getInputStream();
			writer = new WriteThread(bufferSize, writeDelay);
			writer.start();
			reader = new ReadThread();
			reader.start();
			state = stateConnected;
			EventBus.getInstance().publish(address, "connected");
			
		}else{
			// The failure leaves state disconnected, so the next monitor pass simply calls connect
			// again.
			state = stateDisconnected;
			EventBus.getInstance().publish(address, "failed");
		}
		
	}
	void disconnect(){
		// The threads are stopped by flag only and leave their loops at the next check.
		if(writer!= null){
			writer.requestStop();
			writer = null;
		}
		if(reader!= null){
			reader.requestStop();
			reader = null;
		}
		socketOut = null;
		socketIn = null;
		if(socket != null){
			try {
				if(socket.isConnected())
					socket.close();
				socket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		state = stateDisconnected;
		GameEngine.showMessage(GameEngine.getLocalizedString(99));
	}

	class WriteThread extends Thread{
		volatile boolean stopRequested = false;
		long lastWriteTime = System.currentTimeMillis();
		volatile int errorCount = 0;
        int chunkSize, writeDelayMs;
        byte[] chunkBuffer = null;
		WriteThread(int chunkSize, int writeDelayMs)
		{
			this.chunkSize = chunkSize;
			this.writeDelayMs = writeDelayMs;
			chunkBuffer = new byte[chunkSize];
		}
		void requestStop() {
			stopRequested = true;
		}
		@Override
		public void run() {
			while(!stopRequested){
				// Pending output is sent in pieces of at most chunkSize bytes; for example, 300
				// queued bytes go out as 128, 128 and 44.
				int available = outBuffer.available();
				if(available>0){
					try {
						if(available>chunkSize)
							available = chunkSize;
						outBuffer.read(chunkBuffer, 0, available);
						socketOut.write(chunkBuffer, 0, available);
						lastWriteTime = System.currentTimeMillis();
						Thread.sleep( (long) writeDelayMs);
					}catch(Exception e){
						// Only a successful keep-alive write resets errorCount; the monitor
						// restarts once it exceeds 10.
						errorCount++;
						e.printStackTrace();
					}
				}else{
					if(autoSendAlive){
						try {
							// After 10 s (10000 ms) without any write, a fixed line is sent as a
							// keep-alive.
							if(System.currentTimeMillis()-lastWriteTime> 1000*10 && autoSendAlive ){
								byte[] toSend = "$GPALV\r\n".getBytes();
								lastWriteTime = System.currentTimeMillis();
								try {
									socketOut.write(toSend,0,toSend.length);
									errorCount = 0;
								}catch(Exception e){
									errorCount++;
									e.printStackTrace();
								}
							}
							synchronized(outBuffer){
								long waitTime = 500;
								// Waits up to 500 ms on outBuffer's monitor, whose lock the
								// synchronized block holds as wait requires.
								outBuffer.wait(waitTime);
							}
						}catch(Exception e){
							errorCount++;
							e.printStackTrace();
						}
					}
				}	
			}
		}
	}
	
	class ReadThread extends Thread{
		volatile boolean stopRequested = false;
		void requestStop() {
			stopRequested = true;
		}
		volatile int idleCount = 0;
		byte[] buff = new byte[64];
		@Override
		public void run() {
			while(!stopRequested){
				int count = 0;
				try {
					if(socketIn != null){
						// read is called only when available reports bytes, so an idle reader
						// sleeps 200 ms and returns to its stop check.
						count = socketIn.available();
						if(count>0){
							// Up to 64 bytes per read are appended to inBuffer for the input
							// stream.
							int rcv = socketIn.read(buff);
							readFailures=0;
							if(rcv>0){
								lastReadTime = System.currentTimeMillis();
								inBuffer.write(buff, 0, rcv);
							}else{
								Thread.sleep(20);
							}
						}else{
							Thread.sleep(200);
						}
					}else{
						Thread.sleep(200);
					}
				}catch(IOException e){
					readFailures++;
					GameEngine.logException(e);
				}catch(Exception e){
					readFailures++;
					GameEngine.logException(e);
				}
			}
		}
	}

	@Override
	public void open(String connString, int mode, boolean timeouts) {
		// The string must be non-empty and must not start with a digit.
		if(connString.length()==0)
			throw new IllegalArgumentException("Missing port ID");
		if(Character.isDigit(connString.charAt(0)))
			throw new IllegalArgumentException("Missing device name");
		// Options follow the first ';' as key=value pairs, and only "1" enables an option; for
		// "ab01:02;autoSendAlive=0", autoSendAlive becomes false and the address is "01:02".
		String[] parts = connString.split(";");
		connString = parts[0];
		if(parts.length>1){
			for(int i=1; i<parts.length;i++){
				String[] param = parts[i].split("=");
				if(param.length<2)
					continue;
				if(param[0].equals("autoReconnect"))
					this.autoReconnect=param[1].equals("1");
				else if(param[0].equals("autoSendAlive"))
					this.autoSendAlive=param[1].equals("1");
			}
		}
		
		
		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		if(!blueAdapter.isEnabled()){
			MainActivity.instance.requestBluetoothEnable(null);
			throw sneakyThrow(new IOException("BlueTooth device is Closed"));
		}
		// The first two characters are dropped to form the device address.
		address = connString.substring(2);
		// The monitor is started only once; a later open only updates the options and the address.
		if(monitor == null){
			monitor = new MonitorThread();
			monitor.start();
		}
		
	}
	@Override
	public InputStream openInputStream() {
		ensureOpen();
		return inputStream;
	}
	@Override
	public OutputStream openOutputStream() {
		ensureOpen();
		return outputStream;
	}
	@Override
	public void close() {
		closeStreams();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original checked exception propagates unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
