/*
 * Holds a static Vector of SystemEventListener objects, which the static initializer creates
 * before any addListener call can run, and declares a native getEventData.
 */
package com.sun.midp.lcdui;

import java.util.Vector;

import events.SystemEventListener;

public class SystemEventDispatcher {
    private static Vector listeners;
    
    public static void addListener(SystemEventListener listener) {
        listeners.addElement(listener);
    }
    
    public static native String getEventData(String eventData);
    
    static {
        listeners = new Vector();
    }
}
