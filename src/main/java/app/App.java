/*
 * Static pass-throughs to GameEngine, so the voice session can reach settings, the session and
 * contact managers, services, strings, toasts and logging under short names. Only getDevice does
 * any work of its own. The other methods return or do whatever their GameEngine call does.
 */
package app;

import app.chat.EventService;
import app.contact.ContactStore;
import app.core.KeyValueListener;
import app.session.Session;
import app.util.FileUtil;
import cache.ResourceCache;
import device.Device;
import device.VoiceDevice;

import java.util.ArrayList;

/**
 * The engine's services under the short names the voice session uses.
 */
public class App {
	/** The logged-in account (GameEngine.settings). */
	public static final Session account = GameEngine.settings;

	public static void addSettingListener(KeyValueListener listener) {
		GameEngine.addListener(listener);
	}

	public static int getInt(String key, int defaultValue) {
		return GameEngine.getIntSetting(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		// Settings are written through GameEngine.applySetting. Values written here are read back
		// through getInt under the same key.
		GameEngine.applySetting(key, value);
	}

	public static EventService getGroupManager() {
		return GameEngine.getSessionManager();
	}

	public static ContactStore getUserManager() {
		return GameEngine.getProfile();
	}

	/** The engine's services by class. */
	public static ResourceCache getServices() {
		return GameEngine.getResourceCache();
	}

	/** The connected device that carries voice, or VoiceDevice.NONE. */
	public static VoiceDevice getDevice() {
		try {
			ArrayList<Device> devices = GameEngine.getStorage().getDevices();
			// A null device list ends the loop at once, so the method falls through to
			// VoiceDevice.NONE.
			for (int i = 0; devices != null && i < devices.size(); i++) {
				Object d = devices.get(i);
				// The first connected VoiceDevice in list order wins. Devices of other kinds and
				// voice devices that are not connected are passed over.
				if (d instanceof VoiceDevice && ((VoiceDevice) d).isConnected()) {
					return (VoiceDevice) d;
				}
			}
		} catch (Exception e) {
			// Any failure while listing devices is logged and treated as no device, so callers
			// never get an exception from here.
			GameEngine.logException(e);
		}
		return VoiceDevice.NONE;
	}

	public static String getString(int id) {
		return GameEngine.getLocalizedString(id);
	}

	public static void showToast(String text) {
		FileUtil.showToast(text);
	}

	public static void log(String msg) {
		GameEngine.logDebug(msg);
	}

	public static void logError(String msg) {
		// Errors go to the engine's warning log.
		GameEngine.logWarning(msg);
	}

	public static void logException(Throwable t) {
		GameEngine.logException(t);
	}
}
