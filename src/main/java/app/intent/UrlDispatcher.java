/*
 * Turns a URL string into an action on the main activity by its prefix. "tel:" numbers go to
 * callPhone without the four-character prefix, "http" links go to openUri, "apk" paths go to
 * shareFileByPath, "share" payloads go to shareFile and "geo" links go to openLink; any other
 * prefix throws ConnectionException. Each named entry point below forwards to dispatch, which uses
 * the static MainActivity.instance, while exit uses the activity field that setActivity fills.
 */
package app.intent;

import com.seltevan.android.MainActivity;

import connection.ConnectionException;

public class UrlDispatcher {

	public MainActivity activity = null;

	/**
	 * Needs setActivity to have run first; while the field is still null this throws
	 * NullPointerException.
	 */
	public void exit() {
		activity.stopAllServices();
		activity.finish();
	}

	public void dispatch(String url) throws ConnectionException {
		if (url.startsWith("tel:")) {
			MainActivity.instance.callPhone(url.substring(4));
		} else if (url.startsWith("http")) {
			MainActivity.instance.openUri(url);
		} else if (url.startsWith("apk")) {
			MainActivity.instance.shareFileByPath(url);
		} else if (url.startsWith("share")) {
			// Drops six characters, "share" plus one separator, so "share:/a.txt" passes "/a.txt".
			MainActivity.instance.shareFile(url.substring(6));
		} else if (url.startsWith("geo")) {
			MainActivity.instance.openLink(url);
		} else {
			throw new ConnectionException("Not Support!");
		}
	}

	/* The names the callers use for dispatch. */

	public void platformRequest(String url) throws ConnectionException {
		dispatch(url);
	}

	public void openUrl(String url) throws ConnectionException {
		dispatch(url);
	}

	public void openUri(String url) throws ConnectionException {
		dispatch(url);
	}

	public void install(String url) throws ConnectionException {
		dispatch(url);
	}

	public void handleShare(String url) throws ConnectionException {
		dispatch(url);
	}

	public void sendCommand(String url) throws ConnectionException {
		dispatch(url);
	}

	public void sendText(String url) throws ConnectionException {
		dispatch(url);
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
}
