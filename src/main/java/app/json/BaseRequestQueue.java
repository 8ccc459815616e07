/*
 * Queues outgoing requests on two stacks guarded by a throttle lock, alongside an array of active
 * slots and a vector of completed requests that dispatch fills. start must run first: it creates
 * the stacks and registers the queue with the engine. enqueue rejects duplicates found in the
 * slots or the target stack, then pushes the request. cancelById and clearQueue remove requests
 * and move those with listeners to completed. Subclasses supply the slots array, tick, halt,
 * onStart, destroy and createRequest.
 */
package app.json;

import app.GameEngine;
import geo.coords.RequestThrottle;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public abstract class BaseRequestQueue implements RequestQueue {
	/**
	 * Guards only the stacks in queues; completed is synchronized on itself in dispatch.
	 */
	protected volatile RequestThrottle lock = new RequestThrottle();
	/**
	 * Created by start with two stacks, so a request's queueIndex must be 0 or 1.
	 */
	protected Stack[] queues = null;
	/**
	 * Never assigned here; enqueue dereferences it, and hasPending reads indexes 0 to 7.
	 */
	protected Request[] slots = null;
	protected Hashtable registry = new Hashtable();
	protected Vector completed = new Vector();
	String session = null;

	@Override
	public void setSession(String session) {
		this.session = session;
	}

	@Override
	public boolean cancelById(long requestId) {
		// While the engine is disabled nothing is removed and the result is false.
		if (GameEngine.isEnabled()) {
			this.lock.acquire();

			for (int i = 0; i < this.queues.length; ++i) {
				for (int j = 0; j < this.queues[i].size(); ++j) {
					Request request = (Request) this.queues[i].elementAt(j);
					// Only the first request with this id is removed, and the lock is released
					// before returning.
					if (request.id == requestId) {
						this.queues[i].removeElementAt(j);
						// A removed request with a listener goes to completed with sent cleared;
						// one without a listener is simply dropped.
						if(request.listener != null) {
							request.sent = false;
							this.dispatch(request);
						}
						this.lock.release();
						return true;
					}
				}
			}

			this.lock.release();
		}

		return false;
	}

	@Override
	public int slotStatus(int slot) {
		// -1 covers both a missing slots array and an empty slot; slot must lie within the array.
		if (this.slots == null) {
			return -1;
		} else {
			Request req = this.slots[slot];
			return req == null ? -1 : req.state;
		}
	}

	@Override
	public void clearQueue(int queueIndex) {
		if (GameEngine.isEnabled() && this.queues[queueIndex].size() > 0) {
			this.lock.acquire();
			// The requests are copied out under the lock and dispatched after it is released.
			Request[] js = new Request[this.queues[queueIndex].size()];

			for (int i = 0; i < this.queues[queueIndex].size(); ++i) {
				js[i] = (Request) this.queues[queueIndex].elementAt(i);
			}

			this.queues[queueIndex].removeAllElements();
			this.lock.release();

			for (int i = 0; i < js.length; ++i) {
				if(js[i].listener != null) {
					js[i].sent = false;
					this.dispatch(js[i]);
				}
			}

		}
	}

	@Override
	public boolean enqueue(Request newItem) {
		if (GameEngine.isEnabled()) {
			boolean locked = false;
			try {
				// The slots are checked without taking the lock; a match returns false.
				for (int i = 0; i < this.slots.length; ++i) {
					if (newItem.isSameAs(this.slots[i])) {
						return false;
					}
				}

				this.lock.acquire();
				locked = true;

				for (int i = 0; i < this.queues[newItem.queueIndex].size(); ++i) {
					if (newItem.isSameAs((Request) this.queues[newItem.queueIndex].elementAt(i))) {
						// Each early return releases the lock first.
						this.lock.release();
						return false;
					}
				}

				this.queues[newItem.queueIndex].push(newItem);
				this.lock.release();
				return true;
			} catch (Exception error) {
				// locked ensures a release only after an acquire; for example, a queueIndex of 2
				// throws after the acquire, so the lock is released, the error is logged and false
				// is returned.
				if (locked) {
					this.lock.release();
				}
				GameEngine.logError(-1082, error);
				return false;
			}
		} else {
			// While disabled, the listener is called at once with the current session, and true is
			// returned even when there is no listener.
			if (newItem.listener != null) {
				newItem.session = GameEngine.inputState.getSession();
				newItem.sent = false;
				newItem.listener.onComplete(newItem);
			}

		}
		return true;
	}

	@Override
	public boolean hasPending() {
		if (this.completed.size() > 0) {
			return true;
		}
		if (this.slots != null) {
			for (int i = 0; i < 8; ++i) {
				if (this.slots[i] != null) {
					return true;
				}
			}
		}
		// Only the stack scan needs the lock.
		this.lock.acquire();

		if (this.queues != null) {
			for (int i = 0; i < this.queues.length; ++i) {
				if (this.queues[i] != null && this.queues[i].size() > 0) {
					this.lock.release();
					return true;
				}
			}
		}

		this.lock.release();
		return false;
	}

	public final void shutdown() {
		GameEngine.pushScreen(this);
		this.onShutdown();
	}

	// Once removed from the main loop, the queue stops taking requests into its slots.
	@Override
	public void onShutdown() {
		this.halt();
	}

	protected void dispatch(Request item) {
		synchronized (this.completed) {
			this.completed.addElement(item);
		}
	}

	@Override
	public String getSession() {
		return this.session;
	}

	@Override
	public final void start() {
		// The stacks are created once; onStart runs on every call.
		if (this.queues == null) {
			this.queues = new Stack[2];

			for (int i = 0; i < this.queues.length; ++i) {
				this.queues[i] = new Stack();
			}

			GameEngine.showScreen(this);
		}
		this.onStart();
	}
}
