/*
 * Keeps the download threads created by PoolManager; take returns the first thread whose reset()
 * is false, or null, so the caller must start and add a new one.
 */
package download;

import java.util.Vector;

class ThreadPool {
	Vector threads;

	ThreadPool() {
		this.threads = new Vector();
	}

	void add(DownloadThread dt) {
		this.threads.addElement(dt);
	}

	void stopAll() {
		for (int i = 0; i < this.threads.size(); ++i) {
			((DownloadThread) this.threads.elementAt(i)).cancel();
		}
		this.threads.removeAllElements();
	}

	DownloadThread take() {
		for (int i = 0; i < this.threads.size(); ++i) {
			DownloadThread dt = (DownloadThread) this.threads.elementAt(i);
			if (!dt.reset()) {
				return dt;
			}
		}
		return null;
	}

	void remove(DownloadThread dt) {
		this.threads.removeElement(dt);
	}
}
