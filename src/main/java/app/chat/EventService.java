package app.chat;

import java.util.Vector;

import app.chat2.RemoteCommandHandler;
import app.json.ResponseListener;

/**
 * Group store behind the chat pages; listeners are told about member, message and status changes.
 */
public interface EventService extends RemoteCommandHandler {
	/**
	 * SearchResultList passes a page index as offset and its page size as limit; results arrive
	 * through callback.
	 */
	void queryEvents(String text, String path, String label, int latitude, int longitude, int offset, int limit, ItemsCallback callback);

	Vector<GroupData> getEvents();

	GroupData getEvent(int eventId);

	boolean hasMore();

	void submitEvent(String imageUrl, String nickName, String audioUrl, String title, String pinCode,
			String description, String note, int role, int manaIncrement, int extra, final byte[] fileBytes);

	void loadDetail( int eventId, ResponseListener callback);

	void loadTopic(int eventId, String topicId, ResponseListener callback);

	void saveImage(int eventId, byte[] fileBytes);

	void saveEvent(int eventId, String imageUrl, String title, String nickName, String location, String pinCode,
			String description, String note, int roleId, int manaIncrement, int extra, byte[] fileBytes);

	void setTitle(int eventId, String title);

	void removeEvent(int eventId);

	void setStatus(int eventId, int flags, String serial, String description);

	/**
	 * FriendListPage treats null as no member list for the group.
	 */
	Vector<GroupMember> getMembers(int eventId);

	void refresh();

	void clearCache();

	void addListener(EventListener listener);

	void removeListener(EventListener listener);

	void setCity(int eventId, int userId);

	void setNote(int eventId, String note);
}
