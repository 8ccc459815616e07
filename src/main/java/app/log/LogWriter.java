/*
 * Samples the game view's power level on a background thread and appends the samples to a
 * timestamped log file in local storage, one decimal number per line. run wakes every ten seconds,
 * or sooner when notified, and records one sample each time. It writes out unwritten samples every
 * 16 samples, when the buffer fills, and on exit; stopWriter ends the loop.
 */
package app.log;

import app.GameEngine;
import app.util.DateUtil;
import app.util.RecordStore;

public class LogWriter extends Thread {
	static volatile LogWriter instance = null;
	/**
	 * Holds 16384 one-byte samples. readIndex is the first sample not yet written to the file, and
	 * writeIndex is the next free slot.
	 */
	public static byte [] buffer = new byte[8192 * 2];
	//pointers
	public static int readIndex = 0;
	public static int writeIndex = 0;
	public static int lastValue;
	boolean stopped = false;
	public static String logFileName = "POWER_" +  DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd_His") + ".log"; 
	
	public static LogWriter getInstance(){
		if(instance == null){
			instance = new LogWriter();
		}
		return instance;
	}
	
	public void resetCounters(){
		readIndex = 0;
		writeIndex = 0;
	}
	
	public void ensureRunning(){
		if(!instance.isAlive()){
			instance.start();
		}
	}
	
	public void stopWriter(){
		if(instance != null){
			instance.stopped = true;
			synchronized(instance){
				instance.notifyAll();
			}
			// Clearing instance lets getInstance build a new thread. The woken thread still
			// records one sample before it checks stopped.
			instance = null;
		}
	}
	
	@Override
	public void run(){
		//write out to file
		
		RecordStore  store = GameEngine.getLocalStorage();
		StringBuffer save = null;;
		store.openWritable(logFileName);
		store.seekRead(store.getFilePointer());
		try {
		while(!stopped){
			synchronized(this){
				try {
					wait( 10000L );								
					// should get the data now
					buffer[writeIndex++] = (byte) GameEngine.gameView.getPowerLevel();
					lastValue = GameEngine.gameView.getPowerStatus();
					GameEngine.displayView.invalidate();
					if(writeIndex >= buffer.length){
						//buffer full: write to file and clear
						save = new StringBuffer();
						for(int i = readIndex; i < writeIndex; i++){
							save.append(buffer[i]);
							save.append('\n');
						}
						//write 
						writeIndex = 0;
						readIndex = 0;
						store.writeString(save.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Writes out at writeIndex 16, 32 and so on. append(byte) writes the signed decimal
			// value of each sample.
			if(  (writeIndex & 15) == 0 )
			{
				if( readIndex < writeIndex )
				{
					save = new StringBuffer();
					for( int i = readIndex; i < writeIndex; i++){
						save.append(buffer[i]);
						save.append('\n');
					}
					readIndex = writeIndex;						
                       store.writeString(save.toString());
				}
			}
		}
		if(readIndex <writeIndex){			
			save = new StringBuffer();
			for( int i = readIndex; i < writeIndex; i++){
				save.append(buffer[i]);
				save.append('\n');
			}	
			readIndex = writeIndex;
			store.writeString(save.toString());
		}			
		} finally {
			store.close();
		}
	}
}
