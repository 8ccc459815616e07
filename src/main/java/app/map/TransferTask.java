/*
 * Holds a named transfer's file and callback, with volatile cancel and done flags that other
 * threads read.
 */
package app.map;

import java.io.File;

class TransferTask {
	String name = null;
	File file = null;
	DownloadEntry.Callback callback = null;
	volatile boolean cancelled = false;
	volatile boolean done = false;
	
	TransferTask(String name,File file,DownloadEntry.Callback callback) {
		this.name = name;
		this.file = file;
		this.callback = callback;
	}
	
}
