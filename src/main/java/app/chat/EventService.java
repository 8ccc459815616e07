/*
 * Declares the event (group) service the chat pages use: searching events page by page, reading
 * cached events and members, creating and editing events, joining, member edits, bulletins,
 * images, messages and listener registration. Each default method forwards its arguments unchanged
 * to one abstract method, so an implementation only supplies the abstract set and the pages may
 * call either name. Results come back synchronously from the getters, through a callback argument,
 * or through registered GroupListener instances.
 */
package app.chat;

import java.util.Vector;

import app.chat2.RemoteCommandHandler;
import app.json.ResponseListener;

public interface EventService extends RemoteCommandHandler {
	/**
	 * SearchResultList passes a page index as page and its page size as pageSize; results arrive
	 * through callback.
	 */
	void queryEvents(String city, String catalog, String keyword, int lon, int lat, int page, int pageSize, ItemsCallback callback);

	Vector<GroupData> getEvents();

	GroupData getEvent(int eventId);

	boolean hasMore();

	void submitEvent(String name, String catalog, String description, String city, String lastJoinTime,
			String startTime, String endTime, int maxMembers, int longitude, int latitude, final byte[] trackData);

	void loadDetail( int eventId, ResponseListener callback);

	void postBulletin(int eventId, String bulletin, ResponseListener callback);

	void saveImage(int eventId, byte[] fileBytes);

	void saveEvent(int eventId, String name, String catalog, String description, String city, String lastJoinTime,
			String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData);

	void requestJoin(int eventId, String password);

	void fetchMembers(int eventId);

	void modifyMember(int eventId, int userId, String nickName, String phoneNum);

	/**
	 * FriendListPage treats a null return as no member list and shows its empty text instead of
	 * rows.
	 */
	Vector<GroupMember> getMembers(int eventId);

	void refresh();

	void clearCache();

	void addListener(GroupListener listener);

	void removeListener(GroupListener listener);

	void deleteMember(int eventId, int userId);

	void sendMessage(int eventId, String text);

	// The names the pages call these by.
	default void joinGroup(int eventId, String note) {
		requestJoin(eventId, note);
	}

	default void createGroup(String name, String catalog, String description, String city, String lastJoinTime,
			String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData) {
		submitEvent(name, catalog, description, city, lastJoinTime, startTime, endTime, maxMembers, longitude, latitude, trackData);
	}

	default void updateGroup(int eventId, String name, String catalog, String description, String city, String lastJoinTime,
			String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData) {
		saveEvent(eventId, name, catalog, description, city, lastJoinTime, startTime, endTime, maxMembers, longitude, latitude, trackData);
	}

	/**
	 * Removes the member by id; FriendListPage also calls deleteMember directly to remove other
	 * members.
	 */
	default void leaveGroup(int eventId, int userId) {
		deleteMember(eventId, userId);
	}

	default void saveMember(int eventId, int userId, String nickName, String phoneNum) {
		modifyMember(eventId, userId, nickName, phoneNum);
	}

	default void sendGroupMessage(int eventId, String text) {
		sendMessage(eventId, text);
	}

	/** Loads the group's member list. */
	default void loadMembers(int eventId) {
		fetchMembers(eventId);
	}

	/**
	 * Goes through loadDetail, so the callback receives the detail response.
	 */
	default void getBulletin(int eventId, ResponseListener callback) {
		loadDetail(eventId, callback);
	}

	/** Posts the group's bulletin. */
	default void sendInvite(int eventId, String bulletin, ResponseListener callback) {
		postBulletin(eventId, bulletin, callback);
	}

	default void setTrackImage(int eventId, byte[] logo) {
		saveImage(eventId, logo);
	}

	default void register(GroupListener listener) {
		addListener(listener);
	}

	default GroupData findEntry(int eventId) {
		return getEvent(eventId);
	}

	default Vector<GroupData> getGroups() {
		return getEvents();
	}

	/**
	 * Forwards to clearCache; it does not call refresh.
	 */
	default void sync() {
		clearCache();
	}
}
