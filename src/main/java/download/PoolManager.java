/*
 * Runs a request queue that moves queued requests into eight slots and hands each slotted request
 * to a download thread, reusing an idle pool thread before creating one. tick fills and services
 * the slots unless halted, then drains the completed list under its lock and calls each listener's
 * onComplete. The slots array and thread pool are created in onStart; the constructor calls start
 * and then applies the stored network type.
 */
package download;

import app.GameEngine;
import app.json.BaseRequestQueue;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ConfigStore;

public class PoolManager extends BaseRequestQueue {

	public String host = "10.0.0.172";
	volatile boolean stopped = false;
	public int concurrency = 1;
	ThreadPool threadPool = null;
	LookupTables tables;
	public volatile boolean wapproxyEnabled;

	public PoolManager() {
		this.tables = new LookupTables();
		this.wapproxyEnabled = ConfigStore.isEnabled("wapproxy_enable");
		start();
		int nettype = GameEngine.getIntSetting("nettype", 0);
		onNetType(nettype);
	}

	@Override
	public void setSession(String session) {
		if (!session.startsWith("PHPSESSID")) {
			session = "PHPSESSID=" + session;
		}
		super.setSession(session);
	}

	@Override
	public void halt() {
		// Only stops slot filling in tick; listeners of completed requests are still called.
		this.stopped = true;
	}

	void fillSlots() {
		int slot = 0;
		try {
			// Each empty slot takes one request, scanning queues from the highest index down and
			// stopping at the first queue that yields one.
			while (slot < 8) {
				if (slots[slot] == null) {
					boolean found = false;
					for (int ring = this.queues.length - 1; ring >= 0; --ring) {
						if (queues[ring].size() <= 0) {
							continue;
						}
						// The lock is held only while a request is removed from, or pushed back
						// to, a queue.
						lock.acquire();
						// queue 1 is served first-in-first-out, the others last-in-first-out
						if (ring == 1) {
							slots[slot] = ((Request) queues[ring].firstElement());
							queues[ring].removeElementAt(0);
							slots[slot].sent = false;
							found = true;
						} else {
							slots[slot] = ((Request) queues[ring].pop());
							Request req = slots[slot];
							// A request with an endpoint goes only into slot 0; in any other slot
							// it is pushed back and the scan moves on to the next lower queue.
							if (req.endpoint != null && slot != 0) {
								queues[ring].push(req);
								slots[slot] = null;
							} else {
								req.sent = false;
								found = true;
							}
						}
						lock.release();
						if (found) {
							break;
						}
					}
				}
				++slot;
			}
		} catch (Exception e) {
			GameEngine.logError(2016, e);
		}
		try {
			// For each filled slot, start a worker if there is none, time out a busy one, or
			// finish or retry one that has stopped.
			for (slot = 0; slot < 8; ++slot) {
				Request req = slots[slot];
				if (req == null) {
					continue;
				}
				ThreadPool pool = this.threadPool;
				if (((PooledRequest) req).worker == null) {
					try {
						// take gives an idle pool thread or null; on null a new low-priority
						// thread is started and added to the pool.
						DownloadThread dt = pool.take();
						if (dt == null) {
							((PooledRequest) slots[slot]).worker = new DownloadThread(this, slots[slot]);
							((PooledRequest) slots[slot]).worker.setPriority(1);
							((PooledRequest) slots[slot]).worker.start();
							pool.add(((PooledRequest) slots[slot]).worker);
						} else {
							((PooledRequest) slots[slot]).worker = dt;
							dt.submit((PooledRequest) slots[slot]);
						}
					} catch (Exception e) {
						GameEngine.logError(-1086, e);
					}
					// Each hand-off to a worker uses one retry, e.g. maxRetries 1 becomes 0, so a
					// timeout on that attempt dispatches the request.
					--slots[slot].maxRetries;
					continue;
				}
				DownloadThread dt = ((PooledRequest) req).worker;
				// A worker whose reset() is true and that has run past the request's timeoutMs is
				// cancelled and dropped from the pool; the request is then dispatched if no
				// retries remain, or else reset for another attempt.
				if ((dt.reset()) && (dt.getElapsed() > slots[slot].timeoutMs)) {
					dt.cancel();
					pool.remove(dt);
					if (slots[slot].maxRetries <= 0) {
						dispatch(slots[slot]);
						((PooledRequest) slots[slot]).worker = null;
						slots[slot] = null;
					} else {
						slots[slot].reset();
						((PooledRequest) slots[slot]).worker = null;
					}
					continue;
				}
				if (dt.reset()) {
					continue;
				}
				// An errorCode other than -1 dispatches the request and frees the slot; -1 gives
				// back the retry used and resets the request so the next pass starts a worker
				// again.
				if (slots[slot].errorCode != -1) {
					dispatch(slots[slot]);
					((PooledRequest) slots[slot]).worker = null;
					slots[slot] = null;
					continue;
				}
				++slots[slot].maxRetries;
				slots[slot].reset();
				((PooledRequest) slots[slot]).worker = null;
			}
		} catch (Exception e) {
			GameEngine.logError(2017, e);
		}
	}

	public void onNetType(int type) {
	}

	@Override
	public void destroy() {
		try {
			shutdown();
			// Waits 200 ms after shutdown before cancelling every pool thread.
			Thread.sleep(200);
			if (this.threadPool != null) {
				this.threadPool.stopAll();
			}
		} catch (Exception e) {
			GameEngine.logError(-1084, e);
		}
	}

	@Override
	public void onStart() {
		if (this.threadPool == null) {
			this.slots = new Request[8];
			for (int i = 0; i < 8; ++i) {
				this.slots[i] = null;
			}
			this.threadPool = new ThreadPool();
		}
	}

	@Override
	public Request createRequest(long timeoutMs, ResponseListener listener) {
		return new PooledRequest(timeoutMs, listener);
	}

	@Override
	public void tick() {
		try {
			if (!this.stopped) {
				fillSlots();
			}
			Request[] finished = null;
			// The size check skips locking when the list is empty; the copy and clear happen
			// together under the lock, so a request added meanwhile is not cleared uncopied.
			if (this.completed.size() > 0) {
				synchronized (this.completed) {
					finished = new Request[this.completed.size()];
					this.completed.copyInto(finished);
					this.completed.removeAllElements();
				}
			}
			if (finished != null) {
				for (int j = 0; j < finished.length; ++j) {
					Request request = finished[j];
					if ((request != null) && (request.listener != null)) {
						try {
							request.listener.onComplete(request);
							continue;
						} catch (Exception exception) {
							// A listener exception is logged and the rest of the batch is still
							// processed.
							GameEngine.logError(2029, exception);
						}
					}
				}
			}
		} catch (Exception e) {
			GameEngine.logError(2014, e);
		}
	}
}
