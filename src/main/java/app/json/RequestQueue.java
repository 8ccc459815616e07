package app.json;

import app.util.Listener;

public interface RequestQueue extends Listener {
	void setSession(String session);

	boolean cancelById(long requestId);

	int slotStatus(int slot);

	void clearQueue(int queueIndex);

	boolean enqueue(Request request);

	boolean hasPending();

	void onShutdown();

	void destroy();

	void onStart();

	Request createRequest(long id, ResponseListener listener);

	String getSession();

	void start();

	void halt();

	void tick();

	// The main loop drives the queue through its Listener side.
	default void onUpdate() {
		tick();
	}

	// Callers' names for createRequest, enqueue, cancelById, hasPending and slotStatus.
	default Request newRequest(long id, ResponseListener listener) {
		return createRequest(id, listener);
	}

	default boolean sendRequest(Request request) {
		return enqueue(request);
	}

	default boolean cancelRequest(Request request) {
		return cancelById(request.id);
	}

	default boolean isReady() {
		return hasPending();
	}

	default int getTrafficState(int slot) {
		return slotStatus(slot);
	}

	// The session as a query parameter to append ("&PHPSESSID=..."), empty without one.
	default String getAuthQuery() {
		String session = getSession();
		return session == null ? "" : "&" + session;
	}
}
