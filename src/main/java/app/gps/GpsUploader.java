/*
 * Pulls data from a GPS device chunk by chunk over a range of indices and writes each received
 * chunk through the audio manager under the job's tag. Jobs are queued with enqueue and started by
 * onUpdate one at a time, only when no job is active and more than 15 seconds have passed since
 * device.getLastTime(). An UploadWorker thread sends a request for the index in start and waits;
 * the device's answer arrives through sendFrame, which hands it to the current job's onData to
 * store it and request the next index. Progress and failures go to a dialog, a message or the
 * job's listener, depending on the job's flags.
 */
package app.gps;

import app.GameEngine;
import app.track3.GpsBluetoothConnection;
import app.util.Listener;
import ui.dialog.IdentifiedItemList;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class GpsUploader implements RadioListener, Listener {

    /**
     * One requested range: offset is the first index, end is one past the last, and start is the
     * next index to request, raised as chunks arrive.
     */
    class UploadJob {
        Integer id=null;  
        int start;         
        int offset;         
        int end;
        String tag;
        /**
         * Running count of bytes written for this job.
         */
        int sent=0;
        String title;
        MessageListener listener=null;
        UploadWorker worker=null;
        boolean silent=false;
        String command;
        boolean showDialog;        
        boolean isActive() { return worker != null && !worker.cancelled; }
        
        void cancel() {
            if (worker != null) worker.cancelled = true;
        }
        /**
         * Sends a request that names only the command and the index in start, then marks the
         * worker as waiting; returns false if the device is stopped or not ready, if the range is
         * done, or if the write throws, and in that last case also cancels the worker.
         */
        boolean sendNextChunk() {
            try
            {
                if (device.isWorkerStopped()||!device.isReady())
                {
                    return false;
                }
                if (end<=start){                        
                        return false;
                }                        
                ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
                baos.write(("$"+command+","+start+",").getBytes());
                baos.write("\r\n".getBytes());
                device.sendRaw(baos.toByteArray());
                baos.reset();
                
                worker.waiting=true;    
                worker.lastActivity = System.currentTimeMillis();                
                return true;
            }
            catch (Exception e)
            {
                if (worker != null) worker.cancelled = true;                
                GameEngine.showMessage(GameEngine.getLocalizedString(363)); 
                GameEngine.logTrace(GameEngine.getLocalizedString(1196)+"："+ e.getMessage());
                return false;
            }
        }           
        /**
         * Accepts a chunk only when its index equals start, so late or repeated frames are
         * ignored; a null chunk is not written but still advances the job.
         */
        void onData(int index,byte[] data)
        {
            if(index==start)
            {
                if (data!=null)
                try {
                    // A write error reports failure and cancels the job without advancing it.
                    GameEngine.getAudioManager().writeChunk(  tag,13, data);
                    sent+= data.length;
                } catch (Exception e) {
                    e.printStackTrace();
                    fail("write");
                    cancel();
                    return;
                }
                worker.advance(true);                
                // Computed after advance has raised start; offset 0 and end 4 give 25% after the
                // first chunk and 100% after the fourth.
                int percent=100*(start-offset)/(end-offset);
                if (!silent) 
                {
                    if (showDialog){
                        dialogId=dialog.setEntry(current.title+GameEngine.getLocalizedString(1197)+percent+"%" ,dialogId);
                    }else 
                        GameEngine.showMessage (current.title+GameEngine.getLocalizedString(365)+percent+"%");
                }
                // The listener gets the percentage as text, while fail sends -4 to mark a failure.
                if (listener != null) listener.onReceive(String.valueOf(percent));      
            }
        }
        /**
         * Reports the reason in the dialog entry when showDialog is set, shows a plain message
         * otherwise, and shows nothing when silent; the listener always gets -4.
         */
        void fail(String reason) {
            if (!silent)
            {
                if (showDialog){
                    dialogId=dialog.setEntry(current.title+GameEngine.getLocalizedString(366)+":"+reason, dialogId);  
                }else 
                    GameEngine.showMessage (current.title+GameEngine.getLocalizedString(366));
            }    
            if (listener != null) listener.onReceive("-4");
        }
        /**
         * Reads showDialog through current, so startJob must set current first; start is reset to
         * offset so the range begins at its first index.
         */
        void start() {            
            dialogId=0;
            if (current.showDialog)
            {
                if (dialog.isDestroyed()) dialog = new IdentifiedItemList(GameEngine.getLocalizedString(362));
                if (!dialog.hasParent()) GameEngine.registerScene(dialog);
            }
            start=offset;
            startTime=System.currentTimeMillis();
            worker = new UploadWorker(); 
            worker.start();
        }
        
        /**
         * Each pass sends a request when not waiting or checks for a timeout otherwise, then
         * sleeps up to a second or until advance wakes it.
         */
        class UploadWorker extends Thread{
            volatile boolean cancelled=false;        
            int retries=0;
            volatile long lastActivity = System.currentTimeMillis();;                      
            volatile boolean waiting=false;   
            /**
             * true moves start to the next index and clears retries, false only clears waiting;
             * both wake the worker so the next request goes out promptly.
             */
            void advance(boolean increment)
            {
                if (increment)
                {
                    retries = 0;                                        
                    UploadJob.this.start++;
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
                            // The whole range has been received, so the loop ends without
                            // reporting failure.
                            if (UploadJob.this.end<=UploadJob.this.start){
                                break;
                            }
                            // The loop stops when the next request cannot be sent.
                            if (!sendNextChunk()){
                                fail( "erro");
                                break;
                            }
                        }
                        else
                        {
                            // After 20 seconds without the expected chunk, advance(false) makes
                            // the next pass request the same index again; the fifth timeout in a
                            // row fails the job.
                            if (System.currentTimeMillis()-lastActivity> 20000){
                                retries++;
                                if(retries>4)
                                {
                                    fail( "timeout");
                                    break;                                
                                }
                                else 
                                {
                                    advance(false);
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
                // Setting cancelled makes isActive false, which lets onUpdate start the next job.
                cancelled=true;
            }                              
        }
    }
    
    GpsBluetoothConnection device = null;
    Vector<UploadJob> pending = new Vector<UploadJob>();    
    UploadJob current = null;    
    IdentifiedItemList dialog = new IdentifiedItemList(GameEngine.getLocalizedString(362));
    DeviceConfig worker = null;
    long dialogId=0;
    long startTime=0;                 
    int index=0;    
    
    public GpsUploader(GpsBluetoothConnection connection) {
        device = connection;
        device.addListener(this);
        GameEngine.showScreen(this);
    }    
    
    private void startJob(UploadJob job) {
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
    }    
    @Override
    public void handleReply(String[] values) {
    }   
    @Override
    public void notifyUpdate(String[] values) {
    }    
    @Override
    public void onPosition(int deviceId, int time, int lat, int lon) {
    }    
    
    /**
     * offend_ is a count added to offstart_, so offstart_ 10 and offend_ 5 request indices 10 to
     * 14.
     */
    public void enqueue(String command,Integer id, String tag,int offstart_, int offend_,String label_,boolean notify_,MessageListener lis_,boolean silent) {
        UploadJob job=new UploadJob();
        job.id = id;
        job.tag = tag;
        job.start = offstart_;
        job.offset = offstart_;
        job.end=offstart_+offend_;
        job.title = label_;
        job.command =command;
        job.showDialog =notify_;
        job.listener = lis_;  
        job.silent=silent;      
        pending.add(job);                
    }    
    /**
     * Clears the queue, stops receiving device callbacks and pushes this screen.
     */
    public void stop() {
        clearQueue();
        device.removeListener(this);
        GameEngine.pushScreen(this);        
    }   
    
    /**
     * Drops queued jobs and cancels the running one; its worker stops on its next pass.
     */
    public void clearQueue() {
        pending.clear();
        if (current != null) {
            current.cancel();
            current = null;
        }
        index=0;
    }
    
    @Override
    public void configureChannel(int block_, int offset_, int count_, int pin_, int mode_, int initHigh_, int initLow_, int trigMode_, int highTrigger_, int lowTrigger_, String guid_, int enable_) {
        
    }    
    @Override
    public void handleInfo(String[] values) {
        
    }    
    @Override
    public void handleTick(String[] values) {
    }    
    @Override
    public void handleClear(String[] values) {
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
    /**
     * Takes current once, so the null check and the call see the same job even if clearQueue sets
     * current to null in between.
     */
    @Override
    public void sendFrame(int sendFrame_,byte[] data_) { 
        UploadJob job = current;
        if (job != null) job.onData(sendFrame_,data_);
    }    
    @Override
    public void loadSettings(GpsBluetoothConnection connection, DeviceConfig config) {
        
    }    
    @Override
    public void handleResponse(String[] data_) {
    }
    @Override
    public void handleFault(String[] data_) {
    }
    
    /**
     * Runs jobs one at a time: an ended job is cleared, and the next one starts only while the
     * device worker is running and more than 15 seconds have passed since device.getLastTime().
     */
    @Override
    public void onUpdate() {
        if (current != null) {
            if (current.isActive()) return;
            current = null;
        }
        if (!device.isWorkerStopped() && pending.size() > 0&&System.currentTimeMillis()-device.getLastTime()>15000)
            startJob(pending.remove(0));
    }
    
}
