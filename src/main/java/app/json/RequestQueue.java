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
}
