/*
 * Uploads queued files one at a time. enqueue adds paths and calls uploadNext, which reads the
 * next readable file and sends it with this object as the response listener. onComplete clears
 * currentPath and calls uploadNext again. A non-null currentPath means an upload is in flight, and
 * no other upload starts while it is set.
 */
package app.log;

import app.GameEngine;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.FileUtil;

import java.util.Vector;

public class UploadQueue  implements ResponseListener{
	Vector<String> pending;
	String currentPath;
	byte [] currentData;
	String uploadUrl;
	/**
	 * When true, a file is deleted from local storage once its upload is confirmed.
	 */
	boolean enabled;
	public UploadQueue(){
		pending = new Vector<String>();
		currentPath = null;
		currentData = null;
		uploadUrl = "";
		enabled = true;
		listener = null;
	}
	public interface UploadListener{		 
		void onUploaded(String filePath);
		void onProgress(String filePath, float value);
	}
	UploadListener listener;
	
	@Override
	public void onComplete(Request r) {
		// Only a sent request whose first response value is 0 reports and deletes the file;
		// currentPath is cleared either way so uploadNext can start the next one.
		if(r.sent){
			int  iRet = r.parseResponse().getIntAt(0);
			if(iRet== 0){
				String filePath = currentPath;
				currentPath = null;
				if(listener != null){
					listener.onUploaded(filePath);		
				}
				if(enabled){
					GameEngine.getLocalStorage().deleteFile(filePath);
				}
			}
		}		
		currentPath = null;
		uploadNext();
	}

	public void uploadNext(){
		if(currentPath == null && GameEngine.isEnabled()){
			if(pending.size() > 0){
				while(pending.size() > 0){
					currentPath = pending.firstElement();
					pending.remove(0);
					//read data
					currentData = null;
					try{
					currentData = FileUtil.readFile(currentPath);
				}catch(Exception ex){}
				// A path whose read throws or returns null is dropped, and the loop moves on to
				// the next pending path.
				if(currentData == null){
					currentPath = null;
					currentData = null;
					continue;
				}
					if(GameEngine.isEnabled()){
					ApiService.uploadFile(-1, currentPath, uploadUrl, currentData, this);
					if(listener != null){
						listener.onProgress(currentPath, 0);
					}
					}
					return;
				}
			}
		}
	}
	//Upload queue
	public void enqueue(Vector<String> files, String sUrl){
		// This URL is used for uploads started after this call, including files queued earlier.
		uploadUrl = sUrl;
		pending.addAll(files);
		uploadNext();
	}
}
