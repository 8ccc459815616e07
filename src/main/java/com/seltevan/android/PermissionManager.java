/*
 * Tracks which runtime permissions the app still lacks and asks the activity in
 * MainActivity.instance to request them. Each request method records a request type and callback
 * in static fields and builds the permission list for one feature. It then hands that list to
 * requestPermissions, which refills the shared pendingPermissions list with the ungranted entries
 * before prompting. getMissingDescription later reads that same list, so it reflects the most
 * recent check or request. Results use one convention: 0 when nothing is missing, -1 when at least
 * one permission is still ungranted.
 */
package com.seltevan.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.Hashtable;
import java.util.Vector;

class PermissionManager {
	/**
	 * Values stored in requestType: storage is 0 and location 1, while audio, camera and phone all
	 * share REQUEST_DATA.
	 */
	public final static int REQUEST_LOCATION = 1;
	public final static int REQUEST_DATA = 2;
	public final static int REQUEST_STORAGE = 0;
	
	/**
	 * Static, so every instance shares it and each request call overwrites it; it starts as
	 * REQUEST_DATA.
	 */
	static public int requestType = REQUEST_DATA;
	
	/**
	 * Shared list of permissions found ungranted by the latest check; both private helpers clear
	 * and refill it, and getMissingDescription reads it.
	 */
	static Vector<String> pendingPermissions = new Vector<String>();
	
	/**
	 * Callback from the latest request call, kept statically; this class only stores it and never
	 * runs it.
	 */
	static Runnable pendingCallback = null;
	
	/**
	 * Maps a permission name to the label that describeMissing joins into its message; filled once
	 * in the constructor.
	 */
	Hashtable<String,String> permissionDescriptions = new Hashtable<String,String>();
	
	/**
	 * The storage request also asks for READ_PHONE_STATE alongside the two external storage
	 * permissions.
	 */
	String[] storagePermissions = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE
	};
	String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	String[] backgroundLocationPermissions = {
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
	};
	String[] audioPermissions = {
		Manifest.permission.RECORD_AUDIO,
	};
	String[] cameraPermissions = {
		Manifest.permission.CAMERA,
	};
	String[] phonePermissions = {
		Manifest.permission.CALL_PHONE,
	};
	
	final boolean enabled = false;
	
	PermissionManager() {
		permissionDescriptions.put(Manifest.permission.ACCESS_FINE_LOCATION, "GPS精确定位");
		permissionDescriptions.put(Manifest.permission.ACCESS_COARSE_LOCATION, "GPS粗略定位");
		permissionDescriptions.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, "GPS后台定位");
		permissionDescriptions.put(Manifest.permission.READ_EXTERNAL_STORAGE, "读取存储数据（地图数据）");
		permissionDescriptions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "写入存储数据（地图数据）");
		permissionDescriptions.put(Manifest.permission.CAMERA, "相机（照片标注）");
		permissionDescriptions.put(Manifest.permission.RECORD_AUDIO, "录音（对讲/语音标注）");
		permissionDescriptions.put(Manifest.permission.READ_PHONE_STATE, "读取状态（许可管理）");
		permissionDescriptions.put(Manifest.permission.CALL_PHONE, "打电话（拨打救援电话）");
		permissionDescriptions.put(Manifest.permission.SEND_SMS, "发短信（发送位置短信）");
	}
	
	/**
	 * Checks each permission against this process's pid and uid and returns -1 if any is not
	 * granted, else 0, without prompting. Passing pendingPermissions itself skips the recheck and
	 * judges only by whether that list is empty.
	 */
	private int hasMissingPermissions(Vector<String> permissions) {
        try {
        	if (permissions != pendingPermissions) {
        		// collect the permissions that are not granted yet
        		pendingPermissions.clear();
        		for (String perm : permissions) {
		            int permissionCheck = MainActivity.instance.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid());
		            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		            	pendingPermissions.add(perm);
		            }
        		}
        	}
	        if (pendingPermissions.size() > 0) {
	            return -1;
	        }
	        return 0;
        }
        catch (Exception ee) {
        		// Any exception, such as MainActivity.instance still being null, is printed and
        		// reported as 0, the same result as all granted.
        		ee.printStackTrace();
        }
        return 0;
	}
	
	/**
	 * Same collection step as hasMissingPermissions, but when something is missing it asks the
	 * activity to prompt for exactly the ungranted subset and returns -1 at once. The user's
	 * answer arrives later, outside this method. Returns 0 when all are granted or on any
	 * exception.
	 */
	private int requestPermissions(Vector<String> permissions) {
        try {
        	if (permissions != pendingPermissions) {
        		// collect the permissions that are not granted yet
        		pendingPermissions.clear();
        		for (String perm : permissions) {
		            int permissionCheck = MainActivity.instance.checkPermission(perm, Process.myPid(), Process.myUid());
		            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		            	pendingPermissions.add(perm);
		            }
        		}
        	}
	        if (pendingPermissions.size() > 0) {
	            String[] array = new String[pendingPermissions.size()];
	            pendingPermissions.toArray(array);
	            // Integer.MAX_VALUE is the request code the activity receives back with the
	            // permission result.
	            MainActivity.instance.requestPermissions(array, Integer.MAX_VALUE);
	            return -1;
	        }
	        return 0;
        }
        catch (Exception ee) {
        		ee.printStackTrace();
        }
        return 0;
	}
	
	/**
	 * Describes whatever the last check or request left in pendingPermissions; returns null when
	 * that list is empty or everything in it has since been granted.
	 */
	public String getMissingDescription() {
		return describeMissing(pendingPermissions);
	}
	
	/**
	 * Rechecks each permission now and builds "firstMissingName:label1,label2" from the ungranted
	 * ones in list order. For example, with both location permissions denied it returns the
	 * fine-location permission name, a colon, and the two location labels joined by a comma.
	 * Returns null when none is missing; an exception ends the loop with what was collected so
	 * far.
	 */
	public String describeMissing(Vector<String> permissions) {
		String missing = null;
		String message = null;
		try {
			for (String permission : permissions) {
	            int permissionCheck = MainActivity.instance.checkPermission(permission, Process.myPid(), Process.myUid());
	            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	            	String desc = this.permissionDescriptions.get(permission);
	            	if (missing == null) {
	            		missing = permission;
	            		message = desc;
	            	}
	            	else {
	            		message = message + "," + desc;
	            	}
	            }
			}
		}
	    catch (Exception e) {
	        e.printStackTrace();
	    }
		if (missing != null) {
			return missing+":"+message;
		}
		return null;
	}
	
	/**
	 * From API 29 (SDK_INT > 28) background location counts too, so a device with only foreground
	 * location returns false there. Also refills pendingPermissions.
	 */
	public boolean isLocationGranted() {
		 Vector<String> permissions = new Vector<String>();
		 for (int i=0; i<locationPermissions.length; i++) {
			 permissions.add(locationPermissions[i]);
		 }
		 if (Build.VERSION.SDK_INT > 28) {
			 for (int i=0; i<backgroundLocationPermissions.length; i++) {
				 permissions.add(backgroundLocationPermissions[i]);
			 }
		 }
		 return (hasMissingPermissions(permissions) == 0);
	}

	/**
	 * Records REQUEST_DATA and the callback, then requests RECORD_AUDIO; returns 0 if already
	 * granted, or -1 after prompting. requestCamera and requestPhone follow the same pattern with
	 * their own lists.
	 */
	public int requestAudio(Runnable callback) {
		requestType = REQUEST_DATA;
		pendingCallback = callback;
		 Vector<String> permissions = new Vector<String>();
		 for (int i=0; i<audioPermissions.length; i++) {
			 permissions.add(audioPermissions[i]);
		 }
		 return requestPermissions(permissions);
	}
	
	public int requestStorage(Runnable callback) {
		requestType = REQUEST_STORAGE;
		pendingCallback = callback;
		 Vector<String> permissions = new Vector<String>();
		 for (int i=0; i<storagePermissions.length; i++) {
			 permissions.add(storagePermissions[i]);
		 }
		 return requestPermissions(permissions);
	}

	public int requestCamera(Runnable callback) {
		requestType = REQUEST_DATA;
		pendingCallback = callback;
		 Vector<String> permissions = new Vector<String>();
		 for (int i=0; i<cameraPermissions.length; i++) {
			 permissions.add(cameraPermissions[i]);
		 }
		 return requestPermissions(permissions);
	}
	
	/**
	 * On API 29 the short-circuit skips the foreground check and background location joins the
	 * same prompt; below API 29 only the two foreground permissions are requested. On API 30 and
	 * up the foreground check refills pendingPermissions, which requestPermissions then refills
	 * again from the final list.
	 */
	public int requestLocation(Runnable callback) {
		requestType = REQUEST_LOCATION;
		pendingCallback = callback;
		 Vector<String> permissions = new Vector<String>();
		 for (int i=0; i<locationPermissions.length; i++) {
			 permissions.add(locationPermissions[i]);
		 }
		 // From API 30 on, background location is asked for only once foreground location is granted.
		 if (Build.VERSION.SDK_INT > 28 && (Build.VERSION.SDK_INT < 30 || hasMissingPermissions(permissions) == 0)) {
			 for (int i=0; i<backgroundLocationPermissions.length; i++) {
				 permissions.add(backgroundLocationPermissions[i]);
			 }
		 }
		 return requestPermissions(permissions);
	}
	
	public int requestPhone(Runnable callback) {
		requestType = REQUEST_DATA;
		pendingCallback = callback;
		 Vector<String> permissions = new Vector<String>();
		 for (int i=0; i<phonePermissions.length; i++) {
			 permissions.add(phonePermissions[i]);
		 }
		 return requestPermissions(permissions);
	}
}
