/*
 * Sends byte payloads to a GPS device over a Bluetooth connection as a series of escaped 2048-byte
 * blocks, one job at a time, and keeps one downloader per device address in a static map. Jobs are
 * queued by enqueue or enqueueFull and started from onUpdate only when no job is active. start
 * pads the payload, appends a CRC32, XOR-scrambles the result into xorData and launches a
 * DownloadWorker thread. The worker sends a block and waits; the device's reply arrives through
 * the listener callback that matches the job's command and goes to onResponse, which advances,
 * repeats or ends the transfer. blockIndex, paddedData and xorData belong to the downloader and
 * are shared by the current job, its worker thread and the callbacks.
 */
package app.gps;

import app.GameEngine;
import app.core.Crc32Calculator;
import app.track3.GpsBluetoothConnection;
import app.util.FileUtil;
import app.util.Listener;
import ui.dialog.IdentifiedItemList;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GpsDownloader implements RadioListener, Listener {

    /**
     * Index of the next 2048-byte block to send; the worker thread reads it while advance, reached
     * from the reply callbacks, increments it, hence volatile.
     */
    volatile int blockIndex;      
    long startTime;                     
    int retryCount;
    /**
     * One queued transfer: the payload, an optional slot, the protocol command name and how
     * progress is reported, where silent suppresses all messages and notify picks the dialog over
     * a plain message.
     */
    class DownloadJob {
        Integer slot=null;  
        byte[] payload;         
        String label;          
        MessageListener listener=null;
        DownloadWorker worker=null;
        boolean silent=false;
        String command;
        boolean notify;        
        /**
         * True only while a worker exists and has not been cancelled, so a queued job that has not
         * started counts as inactive.
         */
        boolean isActive() { return worker != null && !worker.cancelled; }
        
        void cancel() {
            if (worker != null) worker.cancelled = true;
        }
        /**
         * Builds and sends one frame for blockIndex, then marks the worker as waiting for a reply;
         * returns false if the device is stopped or not ready, if blockIndex is past the data, or
         * if writing throws, and in that last case also cancels the worker.
         */
        boolean sendNextBlock() {
            try
            {
                if (device.isWorkerStopped()||!device.isReady())
                {
                    GameEngine.logWarning("Trans_MagicPageDataCmd.doStep Error,device=" + device.address + " isClose=" + device.isWorkerStopped() );
                    return false;
                }
                // Block n starts at byte n*2048 of xorData; for a 20-byte xorData only block 0
                // exists, because block 1 would start at 2048.
                int start=blockIndex*2048;
                if (start>= xorData.length)  return false;   
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
                baos.write(("$"+command+",").getBytes());
                // The slot field is written only when the job was given one, so frames with and
                // without a slot have different layouts.
                if (slot!=null)baos.write(encodeInt(slot));
                
                // The length field is the padded size, including the 8 trailing bytes added by
                // start, not the caller's payload length.
                baos.write(encodeInt(paddedData.length));
                baos.write(encodeInt(blockIndex));                

                // Folds FileUtil.byteAt over the block at every fourth offset, 512 positions
                // spanning up to 2048 bytes, and stops at the end of the data for a short last
                // block.
                int crc = 0;    
                for (int i = 0; i < 512; i++) {
                    int idx = start + i * 4;
                    if (idx >= xorData.length) break;
                    crc=crc ^ FileUtil.byteAt(xorData,idx);
                }
                // Copy the 2048-byte block, escaping protocol control bytes
                for (int i = 0; i < 512 * 4; i++,start++) {
                    if (start >= xorData.length) break;
                    byte b = xorData[start];
                    // The backslashes make the frame longer than the data it carries.
                    if (b == '\\' || b == '$' || b == '\n' || b == ':' || b == '\r') 
                        baos.write('\\');
                    baos.write(b);
                }
                // The checksum passes through encodeInt, so its bytes get the same escaping as the
                // data.
                baos.write(encodeInt(crc));
                
                baos.write("\r\n".getBytes());
                
                device.sendRaw(baos.toByteArray());
                baos.reset();
                
                // While waiting is set, the worker loop does not send again until onResponse calls
                // advance or 20 seconds pass since lastActivity.
                worker.waiting=true;    
                worker.lastActivity = System.currentTimeMillis();                
                return true;
            }
            catch (Exception e)
            {
                // Cancelling ends the worker loop, and the false result makes the caller report
                // the failure through fail.
                if (worker != null) worker.cancelled = true;                
                GameEngine.showMessage(GameEngine.getLocalizedString(363)); 
                GameEngine.logTrace(GameEngine.getLocalizedString(1193)+"："+ e.getMessage());
                return false;
            }
        }        
        
        /**
         * Reports a failed transfer unless silent, as a dialog entry when notify is set or as a
         * message otherwise, and always sends -4 to the listener.
         */
        void fail(String tag) {
            if (!silent)
            {
                if (notify){
                    dialogId = dialog.setEntry(current.label+GameEngine.getLocalizedString(364)+":-100", dialogId);
                }else 
                    GameEngine.showMessage (current.label+GameEngine.getLocalizedString(364));
            }    
            if (listener != null) listener.onReceive("-4");
        }
        /**
         * values[1] holds the status: 10 ends the transfer as finished, -1 and -3 end it as
         * failed, -2 asks for the same block again, and any other value is taken as progress and
         * moves on to the next block. A missing field becomes an empty string, which falls into
         * the progress branch.
         */
        void onResponse(String[] values) { 
            String response =values.length > 1 ? values[1].trim() : "";
            if (response.equals("10"))
            {
                if (!silent)
                {
                    if (notify){
                        dialogId=dialog.setEntry(label+GameEngine.getLocalizedString(1194),dialogId);                        
                    }else
                        GameEngine.showMessage (label+GameEngine.getLocalizedString(1194));            
                }
                if (listener != null) listener.onReceive(response);
            }            
            else if (response.equals("-1")||response.equals("-3"))
            {
                if (!silent)
                {
                    if (notify){
                        dialogId=dialog.setEntry(current.label+GameEngine.getLocalizedString(364)+":"+response,dialogId);    
                    }
                    else   GameEngine.showMessage (current.label+GameEngine.getLocalizedString(364)+":"+response);
                }
                if (listener != null) listener.onReceive(response);
            }
            
            else if (response.equals("-2"))
            {    
                // advance(false) keeps blockIndex and the retry count and only clears waiting, so
                // the worker resends the current block on its next pass.
                worker.advance(false);
                return;
            }
            else
            {             
                if (!silent)
                {
                    // A non-numeric reply shows no progress, but the listener is still told and
                    // the block advances.
                    try {
                        // The reply is scaled by ten, so a reply of 5.5 shows 55%.
                        int p=(int)(10*Double.parseDouble(response));
                        if (notify){
                            dialogId=dialog.setEntry( current.label+GameEngine.getLocalizedString(1195)+p+"%" ,dialogId);
                        }else 
                            GameEngine.showMessage (current.label+GameEngine.getLocalizedString(177)+p+"%");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) listener.onReceive(response);
                worker.advance(true);                 
                return;
            }
            // Reached only after 10, -1 or -3; cancelling ends the worker loop, and onUpdate then
            // drops this job and starts the next queued one.
            cancel();       
        }
        /**
         * Prepares the shared buffers and launches the worker; it reads the payload through
         * current, so it must run only after startJob has set current to this job.
         */
        void start() {            
            byte[] paddedData = GpsDownloader.this.current.payload;
            int originalLen = paddedData.length;
            // Rounds up to a multiple of four and then adds 8 bytes; a 10-byte payload gives
            // paddedLen 12 and totalLen 20.
            int paddedLen = (originalLen % 4 == 0) ? originalLen : originalLen + (4 - (originalLen % 4));
            int totalLen = paddedLen + 8;
            GpsDownloader.this.paddedData = new byte[totalLen];
            System.arraycopy(paddedData, 0, GpsDownloader.this.paddedData, 0, originalLen);            
            // Every byte after the payload, including the 8 trailer bytes, starts as 0xFF.
            for (int i = originalLen; i < totalLen; i++)  GpsDownloader.this.paddedData[i] = (byte) 0xFF;
            // The CRC32 covers all but the last 8 bytes and is stored in the final 4; in the
            // 20-byte example it covers bytes 0 to 11 and sits at 16 to 19, leaving bytes 12 to 15
            // as 0xFF.
            int checksum = Crc32Calculator.getInstance().checksumRange(GpsDownloader.this.paddedData, 0, GpsDownloader.this.paddedData.length - 8);
            FileUtil.writeInt(GpsDownloader.this.paddedData, GpsDownloader.this.paddedData.length - 4, checksum);
            GpsDownloader.this.dialogId=0;
            if (GpsDownloader.this.current.notify){
                // A destroyed dialog is replaced and a detached one is registered, so a notifying
                // job has a dialog to show its progress in.
                if (dialog.isDestroyed()) dialog = new IdentifiedItemList(GameEngine.getLocalizedString(362));
                if (!dialog.hasParent()) GameEngine.registerScene(dialog);
            }
            // Scramble each 4-byte word with a fixed XOR key
            GpsDownloader.this.xorData = new byte[ GpsDownloader.this.paddedData.length];
            // Works on whole 4-byte words; totalLen is a multiple of four, so no tail bytes are
            // left unscrambled.
            for (int i = 0; i < GpsDownloader.this.paddedData.length / 4; ++i) {
                GpsDownloader.this.xorData[i * 4]     = (byte) (GpsDownloader.this.paddedData[i * 4]     ^ 0x96);
                GpsDownloader.this.xorData[i * 4 + 1] = (byte) (GpsDownloader.this.paddedData[i * 4 + 1] ^ 0x33);
                GpsDownloader.this.xorData[i * 4 + 2] = (byte) (GpsDownloader.this.paddedData[i * 4 + 2] ^ 0x79);
                GpsDownloader.this.xorData[i * 4 + 3] = (byte) (GpsDownloader.this.paddedData[i * 4 + 3] ^ 0x53);
            }            
            // blockIndex is shared with the previous job, so it is reset before the worker starts.
            GpsDownloader.this.blockIndex = 0;   
            GpsDownloader.this.startTime=System.currentTimeMillis();
            worker = new DownloadWorker(); 
            worker.start();
        }
        
        /**
         * Drives one job: each pass either sends a block when not waiting or checks the reply
         * timeout, then sleeps up to one second or until advance wakes it.
         */
        class DownloadWorker extends Thread{
            volatile boolean cancelled=false;        
            int retries=0;
            volatile long lastActivity = System.currentTimeMillis();;                      
            volatile boolean waiting=false;   
            /**
             * Called from onResponse; true moves to the next block and clears the retry count,
             * false only clears waiting; either way the worker is woken, so it sends without
             * waiting out its one-second pause.
             */
            void advance(boolean increment)
            {
                if (increment)
                {
                    retries = 0;                                        
                    GpsDownloader.this.blockIndex++;
                }
                waiting=false;   
                synchronized (this){
                    try {
                        this.notifyAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }                            
            }
            public void run() { 
                try
                {
                    while (!cancelled)
                    {
                        if (!waiting)
                        {
                            // Every block has been acknowledged with progress, so the loop ends
                            // without calling fail.
                            if (blockIndex*2048>= xorData.length){
                                break;
                            }
                            if (!sendNextBlock()) {
                                fail( "Send Error");
                                break;
                            }
                        }
                        else
                        {
                            // After 20 seconds with no reply, the same block is resent; the sixth
                            // timeout in a row for one block fails the job, since retries is reset
                            // only when a block advances.
                            if (System.currentTimeMillis()-lastActivity> 20000){
                                retries++;
                                if(retries>5)
                                {
                                    fail( "timeout");
                                    break;                                
                                }
                                else 
                                {
                                    if(!sendNextBlock()) {
                                        fail( "Send Error");
                                        break;
                                    }
                                }
                            }
                        }  
                        synchronized (this) {
                            try {
                                this.wait(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }                                
                    }
                }catch (Exception e) {   
                    e.printStackTrace();            
                }
                if (!dialog.hasParent())dialog.resetTree();
                // Setting cancelled after the loop makes isActive false, which lets onUpdate start
                // the next job.
                cancelled=true;
            }                              
        }
    }
    
    /**
     * One downloader per device address; forDevice fills this map and release empties it.
     */
    static Hashtable<String, GpsDownloader> sessions= new Hashtable<String, GpsDownloader>();
    GpsBluetoothConnection device = null;
    /**
     * Jobs waiting their turn; onUpdate takes them in insertion order.
     */
    Vector<DownloadJob> pending = new Vector<DownloadJob>();    
    /**
     * The job whose worker is running or has just ended; the reply callbacks route to it by
     * command name.
     */
    DownloadJob current = null;    
    IdentifiedItemList dialog = new IdentifiedItemList(GameEngine.getLocalizedString(362));
    DeviceConfig worker = null;
    /**
     * Entry id returned by dialog.setEntry and passed back on the next call, so progress updates
     * one entry; start sets it to 0 for each job.
     */
    long dialogId=0;
    /**
     * Registers for device callbacks and shows itself as a screen; it is private so that forDevice
     * keeps one instance per address.
     */
    private GpsDownloader(GpsBluetoothConnection connection) {
        device = connection;
        device.addListener(this);
        GameEngine.showScreen(this);        
    }    
    // Little-endian int with protocol control bytes escaped by a backslash
    static byte[] encodeInt(int val) { 
        ByteArrayOutputStream tmp = new ByteArrayOutputStream(); 
        tmp.write(val & 0xFF);          
        tmp.write((val >>> 8) & 0xFF);  
        tmp.write((val >>> 16) & 0xFF); 
        tmp.write((val >>> 24) & 0xFF); 
        byte[] intBytes = tmp.toByteArray(); 
        tmp.reset();
        // The value 36, the ASCII code of '$', encodes as 0x24 00 00 00 and goes out as five
        // bytes, with a backslash before the first.
        for (int i = 0; i < intBytes.length; i++) {
            byte b = intBytes[i];
            if (b == '\\' || b == '$' || b == '\n' || b == ':' || b == '\r') 
                tmp.write('\\');
            tmp.write(intBytes[i]);
        }
        return tmp.toByteArray();
    }     
    /**
     * Returns the downloader for the address and creates it on first use; if the stored one holds
     * a different connection object for the same address, its listener moves to the new connection
     * so replies keep arriving.
     */
    public static  GpsDownloader forDevice(GpsBluetoothConnection connection) { 
        GpsDownloader download = sessions.get(connection.address);
        if (download == null) {
            download = new GpsDownloader(connection);
            sessions.put(connection.address, download);
        }else
        {
            GpsBluetoothConnection originDevice = download.device;
            if (originDevice != connection) {                
                originDevice.removeListener(download);
                download.device = connection;
                connection.addListener(download);
            }
        }
        return download;
    }    
    /**
     * Detaches, destroys and forgets the downloader for the address, and does nothing for an
     * address with no downloader.
     */
    public static  void release(GpsBluetoothConnection connection) {
        GpsDownloader download = sessions.get(connection.address);
        if (download != null) {
            download.device.removeListener(download);
            download.destroy();
            sessions.remove(connection.address);
        }
    }    
    /**
     * current must be set before start runs, because start reads the payload and the notify flag
     * through it.
     */
    private void startJob(DownloadJob job) {
        current = job;
        current.start();
    }    
    @Override
    public void clearAll() {
    }    
    @Override
    public void onVersionApplied() {
    }    
    @Override
    public void acknowledge(String[] values) {  
        // Each reply callback forwards to onResponse only when the current job uses the matching
        // command, so replies for other commands are ignored.
        if (current!=null&&current.command.equals("GPSNCT")) current.onResponse(values);
    }    
    @Override
    public void handleReply(String[] values) {
        if (current!=null&&current.command.equals("GPSNAV")) current.onResponse(values);
    }   
    @Override
    public void notifyUpdate(String[] values) {
    }    
    @Override
    public void onPosition(int deviceId, int time, int lat, int lon) {
    }    
    byte[] paddedData;
    byte[] xorData;
    /**
     * Only queues the job; nothing is sent until onUpdate finds no active job and the device
     * worker running.
     */
    public void enqueueFull(String command,Integer slot, byte[] data_, String label_,boolean notify_,MessageListener lis_,boolean silent) {
        DownloadJob job=new DownloadJob();
        job.slot = slot;
        job.payload = data_;
        job.label = label_;
        job.command =command;
        job.notify =notify_;
        job.listener = lis_;  
        job.silent=silent;      
        pending.add(job);                
    }
    /**
     * Queues a job with no listener and with messages shown.
     */
    public void enqueue(String command,Integer slot, byte[] data_, String label_,boolean notify_) {
        enqueueFull( command, slot, data_, label_,notify_,null,false);
    }
    @Override
    public void configureChannel(int block_, int offset_, int count_, int pin_, int mode_, int initHigh_, int initLow_, int trigMode_, int highTrigger_, int lowTrigger_, String guid_, int enable_) {
        
    }    
    @Override
    public void handleInfo(String[] values) {
        
    }    
    @Override
    public void handleTick(String[] values) {
        if (current!=null&&current.command.equals("GPSNAB")) current.onResponse(values);
    }    
    @Override
    public void handleClear(String[] values) {
        if (current!=null&&current.command.equals("GPVID")) current.onResponse(values);
    }    
    boolean isBusy() {
        return current!=null&&current.isActive();
    }    
    /**
     * Cancels all work and pushes this screen; release calls it after removing the listener.
     */
    public void destroy() {
        reset();
        GameEngine.pushScreen(this);        
    }    
    /**
     * Drops queued jobs and cancels the running one; its worker notices on its next pass, within
     * about a second, or sooner if woken.
     */
    public void reset() {
        pending.clear();
        if (current != null) {
            current.cancel();
            current = null;
        }      
        retryCount=0;
    }
    /**
     * Returns 1 when cmd is the current job's command, even if that job has ended but onUpdate has
     * not yet cleared it, 0 when cmd is only queued, and -1 otherwise.
     */
    public int stateOf(String cmd) {
        if (current!=null&&current.command.equals(cmd)) return 1;

        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).command.equals(cmd))
                return 0;
        }
        return -1;
    }    
    /**
     * True while a job runs or any job is still queued.
     */
    public boolean hasPending() {
        return isBusy() || pending.size() > 0;
    }   
    
    @Override
    public void reportStatus(String[] values) {
        
    }    
    @Override
    public void handleQuery(String[] values) { 
        
    }    
    @Override
    public void handleError(String[] values) {
        
    }    
    @Override
    public void sendFrame(int sendFrame_,byte[] data_) { }    
    @Override
    public void loadSettings(GpsBluetoothConnection connection, DeviceConfig config) {
        
    }    
    @Override
    public void handleResponse(String[] data_) {
        if (current!=null&&current.command.equals("GPSALP")) current.onResponse(data_);        
    }
    @Override
    public void handleFault(String[] data_) {
        if (current!=null&&current.command.equals("GPSUPG")) current.onResponse(data_);        
    }
    
    /**
     * Runs jobs one at a time: an ended or cancelled current job is cleared first, and the next
     * job starts only while the device worker is running.
     */
    @Override
    public void onUpdate() {
        if (current != null) {
            if (current.isActive()) return;
            current = null;
        }
        if (!device.isWorkerStopped() && pending.size() > 0)
            startJob(pending.remove(0));
    }
    
}
