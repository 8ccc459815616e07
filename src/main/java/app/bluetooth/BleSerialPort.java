/*
 * Bridges a Bluetooth Low Energy (BLE) GATT serial link to byte streams for the rest of the app.
 * `open` parses the device id and options, then starts a ReconnectThread. That thread repeatedly
 * calls `connectDevice` and tears the link down when it stalls. Connection callbacks drive a fixed
 * sequence: MTU request, then service discovery, then `setupCharacteristics`, then a fresh
 * WriteThread. Incoming notifications are appended to `readBuffer`. Bytes written to `writeBuffer`
 * are sent by the WriteThread in MTU-sized packets, one write in flight at a time, coordinated
 * through `lock`.
 */
package app.bluetooth;

import app.util.ByteRingBuffer;
import app.util.RingBufferInputStream;
import app.util.RingBufferOutputStream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.seltevan.android.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.GameEngine;
import app.events.EventBus;
import app.stream.RawStream;

/**
 * The `state` field is shared by the GATT callback thread, the reconnect thread and the write
 * thread, which is why most cross-thread fields are volatile.
 */
public class BleSerialPort extends RawStream {
    public final static UUID SERVICE_FFF0 =   UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID CHAR_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); //notify
    public final static UUID CHAR_FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"); //write

    public final static UUID SERVICE_FFE0 =   UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID CHAR_FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"); //notify
    public final static UUID CHAR_FFE2 = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"); //write

    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); //Client Characteristic Configuration Descriptor

    public final static UUID SERVICE_FFE5 = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public final static UUID SERVICE_FFE0_B = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    public final static UUID CHAR_FFE9 = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"); //Write Characteristic
    public final static UUID CHAR_FFE4 = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"); //notify


    /**
     * Set only when an MTU exchange succeeds; while it is false, `setupCharacteristics`
     * substitutes its own per-service packet sizes.
     */
    volatile boolean mtuReady=false;
    /**
     * Defaults fit the standard 23-byte ATT MTU minus its 3-byte header; `packetDelay` is the
     * pause in milliseconds between packets.
     */
    int packetSize=20;int packetDelay=20;

    /**
     * Each buffer holds 16384 bytes; `readBuffer` is filled by notifications and drained by input
     * streams, `writeBuffer` is filled by output streams and drained by the WriteThread.
     */
    ByteRingBuffer writeBuffer=new ByteRingBuffer(0x4000), readBuffer=new ByteRingBuffer(0x4000);

    int bytesPending=0;
    long  lastActivity=0;
    long  lastTick=0;
    int retryCount=0;
    volatile boolean connecting=false;
    boolean autoReconnect=true, autoSendAlive=true;


    /**
     * Negative states mean failure; `connectDevice` stops waiting as soon as `state` drops below
     * STATE_IDLE.
     */
    final int STATE_FAILED=-3,STATE_SERVICE_ERROR=-2,STATE_DISCONNECTED=-1;
    final int STATE_IDLE=0,STATE_CONNECTING=1,STATE_OPENING=2,STATE_CONNECTED=3,STATE_READY=5;


    volatile int state=STATE_IDLE;

    private volatile BluetoothGatt gatt=null;
    private final BluetoothGattCallback gattCallback=new BluetoothGattCallback() {
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // Notifications are dropped until a WriteThread exists, which happens only after
            // `setupCharacteristics` has succeeded.
            if (writer==null) return;
            // Feeds the reconnect watchdog, which reconnects after 60 s without incoming data.
            lastActivityTime=System.currentTimeMillis();
            byte data[];

            synchronized (lock) {
                data = characteristic.getValue();
            }

            if (data!=null) {
                readBuffer.write(data, 0, data.length);

            }
        };
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, int status) {
            if (status==BluetoothGatt.GATT_SUCCESS) {
                byte [] data=characteristic.getValue();
            }
        };

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {

            if (writer==null) return;
            // Success clears the in-flight packet; failure keeps it so the WriteThread sends the
            // same bytes again.
            writer.onWriteResult(status==BluetoothGatt.GATT_SUCCESS);
        }



        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt,final int status, final int newState) {
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {

                        // Service discovery is started from onMtuChanged, so characteristic setup
                        // happens only after the MTU exchange completes.
                        if (gatt != null) gatt.requestMtu(517);
                        // Starts the 60 s inactivity window from the moment of connection, so a
                        // slow discovery is not counted as silence.
                        lastActivityTime=System.currentTimeMillis();
                        state=STATE_CONNECTED;

                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                        if (writer!=null) {
                            // Stopping the writer ends its loop on the next pass, so nothing is
                            // written to a dead link.
                            writer.stopped=true;
                            writer=null;
                        }
                        state=STATE_DISCONNECTED;
                        EventBus.getInstance().notifyState(address,"disconnected");
                    }
                } else {
                    // Any non-success status lands in a negative state, which ends the polling
                    // loop in `connectDevice` early.
                    state=STATE_FAILED;
                    EventBus.getInstance().notifyState(address,"disconnected");
                }
            } catch(Exception e) { e.printStackTrace();}
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                try {

                    if (setupCharacteristics(gatt)) {

                        state=STATE_READY;
                        // Replaces any earlier writer so that only one thread ever drains
                        // `writeBuffer`.
                        if (writer!=null) {
                            writer.stopped=true;
                            writer=null;
                        }
                        writer=new WriteThread();
                        writer.start();
                        return;
                    }

                    List<BluetoothGattService> serviceList = gatt.getServices();

                    String characteristicName, serviceName;
                    for (int i=0;i<serviceList.size();i++) {
                        String name = uuidNames.get(serviceList.get(i).getUuid());
                        if (name==null||name=="") {serviceName = serviceList.get(i).getUuid().toString();}
                        else {serviceName = name;}

                        List<BluetoothGattCharacteristic> characteristicList = serviceList.get(i).getCharacteristics();
                        for (int j=0;j<characteristicList.size();j++) {
                            name = uuidNames.get(characteristicList.get(j).getUuid());
                            if (name==null||name=="") {characteristicName = characteristicList.get(j).getUuid().toString();}
                            else {characteristicName = name;}
                        }
                    }
                    // No supported service layout was found; the negative state ends the connect
                    // wait, and the reconnector then closes the link and retries.
                    state=STATE_SERVICE_ERROR;

                } catch (Exception e) {
                    state=STATE_SERVICE_ERROR;
                    e.printStackTrace();
                }
            } else {
                state=STATE_SERVICE_ERROR;

            }

        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    GameEngine.logWarning("Bluetooth  onMtuChanged " + mtu);
                    mtuReady=true;

                    // Examples: mtu 247 gives 244-byte packets every 110 ms; mtu 256 gives 240
                    // bytes every 100 ms; any other mtu, say 185, gives 182 bytes with a 182 ms
                    // delay.
                    if (mtu==247) {packetSize=mtu-3; packetDelay=110;} else
                    if (mtu==256) {packetSize=240; packetDelay=100;} else
                    {packetSize=mtu-3; packetDelay=(packetSize*1000/1000);}
                    GameEngine.logWarning("Bluetooth  onMtuChanged mtu="+mtu+" packageSize="+packetSize+" delay="+packetDelay);

                    gatt.discoverServices();

                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Discovery still runs when the MTU exchange fails, leaving `mtuReady` false and
                // the 20-byte default in place.
                gatt.discoverServices();
            };

        }

    };

    String address="";
    boolean connectStarted=false;


    public HashMap<UUID,String> uuidNames=new HashMap<UUID, String>();

    /**
     * Shared monitor guarding the in-flight packet, the `pending` flag and the read of
     * notification values.
     */
    volatile String lock="Lock";
    /**
     * Incremented on each refused write and reset on each accepted one; more than 10 makes the
     * reconnector drop the link.
     */
    volatile WriteThread writer=null;volatile int writeFailures=0;
    volatile long lastActivityTime=System.currentTimeMillis();


    /**
     * Seeds readable labels for the service and characteristic UUIDs used by the alternate service
     * layout.
     */
    public BleSerialPort() {
        uuidNames.put(CHAR_FFE4, "RX_CHAR_UUID");
        uuidNames.put(CHAR_FFE9, "TX_CHAR_UUID");
        uuidNames.put(SERVICE_FFE0_B, "RX_SERVICE_UUID");
        uuidNames.put(SERVICE_FFE5, "TX_SERVICE_UUID");
        uuidNames.put(CCCD, "CCCD");
    }


    /**
     * Reports no bytes moved; traffic goes through the ring-buffer streams instead.
     */
    @Override
    protected int writeChunk(byte[] bytes, int offset, int length) {return 0;}

    @Override
    protected int readChunk(byte[] bytes, int offset, int length) {return 0;}


    /**
     * Watchdog loop that runs about every 2 s until `stopRequested` is set or auto-reconnect is
     * off.
     */
    class ReconnectThread extends Thread {
        boolean stopRequested=false,firstAttempt=true;
        @Override
        public void run() {
            while (true&&stopRequested==false) try {
                // Example: state READY but the last notification came 61 s ago, so `closeGatt`
                // sets DISCONNECTED, the thread sleeps 1.5 s, then reconnects. STATE_IDLE is
                // exempt, so the first pass connects without closing.
                if ((state!=STATE_READY||writeFailures>10||System.currentTimeMillis()-lastActivityTime>60*1000)&&state!=STATE_IDLE){
                    closeGatt();
                    if (autoReconnect==false) {
                        // With auto-reconnect off, the first detected drop ends the thread and
                        // reports "stop".
                        EventBus.getInstance().notifyState(address,"stop");return;
                    }
                    Thread.sleep(1500);
                }

                if (stopRequested==false&& state!=STATE_READY) {
                    // Passes false on the first attempt and true afterwards.
                    connectDevice(firstAttempt==false);firstAttempt=false;
                }

                Thread.sleep(2000);
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    ReconnectThread reconnector=null;



    /**
     * Blocks the reconnect thread until the link is ready, fails, or about 10 s pass (25 polls of
     * 400 ms). The `connecting` flag prevents re-entry, and clearing it in `shutdown` cuts every
     * wait short.
     */
    void connectDevice(boolean needReport) {
        writeFailures=0;
        connectStarted=false;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(!mBluetoothAdapter.isEnabled()) {
            // Returns without setting `connecting` or `state`, so the reconnector simply tries
            // again on its next pass.
            MainActivity.instance.requestBluetoothEnable(null);
            GameEngine.logWarning("BlueTooth Adapter is not enable");
            return;
        }

        if (connecting) return;

        connecting=true;

        long start=System.currentTimeMillis();

        state=STATE_CONNECTING;
        EventBus.getInstance().notifyState(address,"connecting");

        BluetoothDevice btDevice=null;
        // A malformed address leaves `btDevice` null, and the attempt is reported as failed.
        try { btDevice=mBluetoothAdapter.getRemoteDevice(address); } catch (IllegalArgumentException e) { e.printStackTrace(); }

        if (btDevice!=null){
            gatt=btDevice.connectGatt(MainActivity.instance,false,gattCallback);
            // Also exits as soon as a callback sets a negative state.
            for (int i=0;i<25&&connecting==true&&state>=STATE_IDLE&&state!=STATE_READY;i++) {
                try {
                    Thread.sleep(400);
                }catch(Exception e) {}
            }


            if (state!=STATE_READY) {
                closeGatt();
                // Back-off before the next attempt: 1.5 s if this attempt already took over 3 s,
                // otherwise 3 s.
                try {
                    if (System.currentTimeMillis()-start>3*1000)
                        for (int i=0;i<5&&connecting==true;i++) Thread.sleep(300); else
                        for (int i=0;i<10&&connecting==true;i++) Thread.sleep(300);
                }catch(Exception e) {}
            }

        }

        connecting=false;

        EventBus.getInstance().notifyState(address,state!=STATE_READY?"failed":"connected");

    }


    /**
     * Scans services in order. A complete FFE0 or FFF0 pair returns true at once. The split layout
     * (TX in FFE5, RX as FFE4 in FFE0) succeeds only when both halves are found. SERVICE_FFE0_B
     * holds the same UUID as SERVICE_FFE0, so that branch handles both layouts.
     */
    boolean setupCharacteristics(BluetoothGatt gatt) {
        // Writes go through the field, so after `closeGatt` has cleared it, setup fails instead of
        // configuring a closed connection.
        if (this.gatt==null) return false;

        List<BluetoothGattService> serviceList=gatt.getServices();

        // PW02 modules expose TX and RX in separate services; both must be present
        boolean PW02Tx=false;
        boolean PW02Rx=false;


        for (int i=0;i<serviceList.size();i++) {
            UUID serviceUuid=serviceList.get(i).getUuid();

            if (serviceUuid.compareTo(SERVICE_FFE5)==0) {
                BluetoothGattCharacteristic wChar = serviceList.get(i).getCharacteristic(CHAR_FFE9);
                if (wChar==null) continue;
                txCharacteristic=wChar;
                // This layout always uses 20-byte packets every 20 ms, even when an MTU exchange
                // succeeded.
                packetSize=20;
                packetDelay=20;
                PW02Tx=true;
                GameEngine.logWarning("Gatt : find PW02 TX Service,pack_size="+packetSize+" pack_dely="+packetDelay);
            }  else
            if (serviceUuid.compareTo(SERVICE_FFE0_B)==0)
            {
                BluetoothGattCharacteristic rChar=serviceList.get(i).getCharacteristic(CHAR_FFE1);
                BluetoothGattCharacteristic wChar=serviceList.get(i).getCharacteristic(CHAR_FFE2);
                if (rChar!=null&&wChar!=null) {
                txCharacteristic=wChar;
                this.gatt.setCharacteristicNotification(rChar, true);
                BluetoothGattDescriptor descriptor = rChar.getDescriptor(CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.gatt.writeDescriptor(descriptor);
                // Fallback sizing applies only when no MTU was negotiated.
                if (mtuReady==false)
                {packetSize=128;packetDelay=100;}
                GameEngine.logWarning("Gatt : find BT24 Service,pack_size="+packetSize+" pack_dely="+packetDelay);
                    return true;
                }
                  else
                {
                    BluetoothGattCharacteristic pw02RxChar= serviceList.get(i).getCharacteristic(CHAR_FFE4);
                    // An FFE0 service with neither pair nor FFE4 is skipped, and the scan
                    // continues.
                    if (pw02RxChar==null) continue;
                    this.gatt.setCharacteristicNotification(pw02RxChar, true);
                    BluetoothGattDescriptor descriptor = pw02RxChar.getDescriptor(CCCD);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    this.gatt.writeDescriptor(descriptor);
                    PW02Rx=true;
                    GameEngine.logWarning("Gatt : find PW02 RX Service,pack_size="+packetSize+" pack_dely="+packetDelay);
                }

            }       else
            if (serviceUuid.compareTo(SERVICE_FFF0)==0) {
                BluetoothGattCharacteristic rChar=serviceList.get(i).getCharacteristic(CHAR_FFF1);
                BluetoothGattCharacteristic wChar=serviceList.get(i).getCharacteristic(CHAR_FFF2);
                if (rChar==null||wChar==null) continue;

                txCharacteristic=wChar;
                this.gatt.setCharacteristicNotification(rChar, true);

                List<BluetoothGattDescriptor> descriptors = rChar.getDescriptors();

                // Enables notifications only through the descriptor whose UUID is the CCCD; other
                // descriptors are left alone.
                if (descriptors!=null&&descriptors.size()>0)
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (!CCCD.equals(descriptor.getUuid())) continue;
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        this.gatt.writeDescriptor(descriptor);
                    }

                if (mtuReady==false)
                    {packetSize=200;packetDelay=100;}

                GameEngine.logWarning("Gatt : find WCH9141|ECB01 RX Service,pack_size="+packetSize+" pack_dely="+packetDelay);
                return true;
            }


        }

        // Example: FFE5 with FFE9 found but no FFE4 gives true & false, which is false, and the
        // caller then sets STATE_SERVICE_ERROR.
        return PW02Tx&PW02Rx;

    }


    /**
     * Synchronized so the reconnect thread and `shutdown` cannot close the same connection twice
     * at once.
     */
    synchronized void closeGatt() {
        // The writer is stopped first so it cannot write to a connection that is being closed.
        if (writer!=null) {
            writer.stopped=true;
            writer=null;
        }

        if (gatt!=null){
            try {
                // Calls the non-public BluetoothGatt.refresh by reflection to drop Android's
                // cached service table, so the next connection rediscovers services; any failure
                // is only logged.
                Method mth = BluetoothGatt.class.getMethod("refresh");
                if (mth != null) {
                    mth.setAccessible(true); mth.invoke(gatt);
                }

            } catch (Exception e) {e.printStackTrace();}

            gatt.disconnect();
            gatt.close();state=STATE_DISCONNECTED;lastActivityTime=System.currentTimeMillis();
            gatt=null;
        }

        // Outgoing bytes not yet sent are discarded on every close.
        writeBuffer.clear();
    }

    BluetoothGattCharacteristic txCharacteristic=null;


    /**
     * Returns -1 when no TX characteristic is known, 1 when the stack accepted the write, and 0
     * when it refused; only 1 counts as success.
     */
    public int sendPacket(byte[] data) {

        if (txCharacteristic==null) return -1;

        txCharacteristic.setValue(data);

        if (gatt.writeCharacteristic(txCharacteristic)) {
            return 1;
        } else return 0;


    }

    /**
     * Stop-and-wait sender. `pending` true means the next write may go out; it turns false once a
     * write is accepted and true again when `onWriteResult` arrives. `packet` holds the bytes in
     * flight until they are confirmed.
     */
    class WriteThread extends Thread {
        volatile boolean pending=false,stopped=false;
        volatile byte [] packet=null;
        volatile long lastSendTime=System.currentTimeMillis();


        void sendNextPacket(){
            boolean result=true;

            synchronized (lock) {
                if (pending) {
                    if (packet==null) {
                        int available=writeBuffer.available();
                        if (available>0) {
                            // Caps each packet at `packetSize`: with 300 bytes queued and a size
                            // of 244, it sends 244 and then 56.
                            if (available>packetSize) available=packetSize;
                            packet=new byte[available];writeBuffer.read(packet,0,available);

                        }  else {
                            // When the buffer has been empty for 15 s, a keep-alive line is sent
                            // instead, if enabled.
                            if (System.currentTimeMillis()-lastSendTime>15*1000&&autoSendAlive) {
                                packet="$GPALV\r\n".getBytes();
                            }
                        }
                    }

                    if (packet!=null) {
                        result=sendPacket(packet)==1;
                        lastSendTime=System.currentTimeMillis();

                        writeBuffer.available();

                        // On refusal `pending` stays true and `packet` is kept, so the next loop
                        // retries the same bytes.
                        if (result) {pending=false;writeFailures=0;} else writeFailures++;
                    }
                }
            }

            // Backs off 100 ms after a refused write before the loop retries.
            if (result==false) try {Thread.sleep(100);}
            catch (Exception e){e.printStackTrace();}

        }

        /**
         * Called from the GATT callback thread when the stack reports the result of a write.
         */
        void onWriteResult(boolean result) {
            synchronized (lock) {
                if (result) packet=null;
                pending=true;
            }
        }


        @Override
        public void run() {
            // Arms the first send as soon as the thread starts.
            pending=true;

            while (stopped==false) {


                // If no write result arrives within 5 s, sending is re-armed and the unconfirmed
                // packet is sent again.
                if (pending==false&&System.currentTimeMillis()-lastSendTime>5*1000) pending=true;

                try {
                    sendNextPacket();

                    // With nothing to send it waits up to 500 ms on `writeBuffer`; otherwise it
                    // paces packets by `packetDelay` milliseconds.
                    if (packet==null&&writeBuffer.available()==0) synchronized (writeBuffer) {writeBuffer.wait(500);} else Thread.sleep(packetDelay);

                }catch (Exception e ) {e.printStackTrace();}
            }
        }
    };

    @Override
    public InputStream getInputStream() {
        try {
            checkOpen();
            // The number of streams is limited by the inherited counters; any IOException is
            // rethrown unchecked through `sneakyThrow`.
            if (inputStreamsAvailable==0) throw new IOException("no more input streams available");
            RingBufferInputStream stream=new RingBufferInputStream(readBuffer);
            --inputStreamsAvailable; ++inputStreamsOpen;return stream;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            checkOpen();
            // Every stream returned writes into the same `writeBuffer` that the WriteThread
            // drains.
            if (outputStreamsAvailable==0) throw new IOException("no more output streams available");
            RingBufferOutputStream stream=new RingBufferOutputStream(writeBuffer);
            --outputStreamsAvailable; ++outputStreamsOpen;return stream;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    @Override
    public void open(String url, int offset, boolean existing) {

        // The url is a device id followed by optional ";key=value" options.
        if (url.length()==0) throw new IllegalArgumentException("Missing port ID");
        if (Character.isDigit(url.charAt(0))) throw new IllegalArgumentException("Missing device name");

        String addresses[]=url.split(";");

        // Only the value "1" enables an option; unknown keys and segments without "=" are ignored.
        for (int i=0;i<addresses.length;i++) if (i==0) url=addresses[i]; else {
            String opt[]=addresses[i].split("=");
            if (opt.length<2) continue;
            if (opt[0].equals("autoReconnect")) autoReconnect=opt[1].equals("1");
            else
            if (opt[0].equals("autoSendAlive")) autoSendAlive=opt[1].equals("1");

        }

        // Drops the two-character prefix: "ab11:22:33:44:55:66;autoSendAlive=0" gives the address
        // "11:22:33:44:55:66" and turns keep-alive off.
        address=url.substring(2);

        // The old thread checks its stop flag only at the top of its loop, so it may finish a
        // connect attempt already under way.
        if (reconnector!=null) { reconnector.stopRequested=true;reconnector=null; }

        reconnector=new ReconnectThread();

        reconnector.start();



    }

    @Override
    public void close() {
        shutdown();
    }

    @Override
    protected void shutdown() {
        // The reconnector is stopped before closing so it cannot immediately open a new
        // connection.
        if (reconnector!=null){reconnector.stopRequested=true;reconnector=null;};
        connecting=false;
        closeGatt();
        GameEngine.showMessage(GameEngine.getLocalizedString(99));
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so the cast is not checked and the original throwable
        // propagates unchanged; callers write "throw sneakyThrow(t)" to satisfy the compiler.
        throw (T) thrown;
    }

}
