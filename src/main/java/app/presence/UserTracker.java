/*
 * Shared singleton that tracks the ids of online users in a Hashtable whose values are always 1.
 * fetchUsers merges the ids returned for one gid into the current set. fetchAllUsers replaces the
 * whole set. Each id that is added notifies every UserListener with status 1, and clearUsers
 * notifies status 0 for each id before emptying the table.
 */
package app.presence;

import app.GameEngine;
import app.observer.Subject;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.session.Session;
import app.util.ApiService;

import java.util.Enumeration;
import java.util.Hashtable;

public class UserTracker extends Subject {

	static volatile UserTracker instance = new UserTracker();
	Hashtable users = new Hashtable();
	
	private UserTracker() {
		super();
	}
	
	public static UserTracker getInstance() {
		return instance;
	}
	
	/**
	 * Listeners are notified even when the id is already present, so a repeated add fires again.
	 */
	public void addUser(int user) {
		users.put(new Integer(user), new Integer(1));
		if (GameEngine.getProfile().findUser(user) == null) {
			String.valueOf(user);
		}
		
		for (int i = 0; i < listeners.size(); i++) {
			((UserListener)listeners.get(i)).onUserChanged(user, 1);
		}
	}
	
	/**
	 * Listeners are notified with status 0 for every id before the table is cleared, so they can
	 * still look the ids up.
	 */
	public void clearUsers() {			
		Enumeration entries = users.keys();
		while(entries.hasMoreElements()) {
			int user = ((Integer)entries.nextElement()).intValue();
			for (int i = 0; i < listeners.size(); i++) {
				((UserListener)listeners.get(i)).onUserChanged(user, 0);
			}
		}
		users.clear();
	}
	
	public boolean containsUser(int user) {
		return users.containsKey(new Integer(user));
	}

	public boolean contains(int user) {
		return containsUser(user);
	}

	/** Loads the online state of all friends again. */
	public void refresh() {
		fetchAllUsers();
	}
	
	/**
	 * The logged-in user always counts as known, even when absent from the online table.
	 */
	public boolean isUserKnown(int user) {
		Session s = GameEngine.settings;
		if (s.loggedIn && s.userId == user) {
			return true;
		}
		
		if (users.containsKey(new Integer(user))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the returned ids to the current set without removing ids that are no longer online.
	 */
	public void fetchUsers(final int gid) {		
		ApiService.getOnlineFriends(0, gid, new ResponseListener() {
			@Override
			public void onComplete(Request r) {				
				if (r.sent) {
					JsonItem response = r.parseResponse();
					if (response.findItem("users")!=null) {
						JsonItem list = response.findItem("users");
						int size = list.size2();
						for (int i = 0; i < size; i++) {
							int id = list.getIntAt(i);
							addUser(id);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Uses gid 0 for every friend.
	 */
	public void fetchAllUsers() {		
		ApiService.getOnlineFriends(0, 0, new ResponseListener(){
			@Override
			public void onComplete(Request r) {				
				if (r.sent) {
					JsonItem response = r.parseResponse();
					// The old set is cleared only when the response carries a users item. An
					// unsent request or a response without users leaves the previous set in place.
					if (response.findItem("users")!=null) {
						clearUsers();
						JsonItem list = response.findItem("users");
						int size = list.size2();
						for (int i = 0; i < size; i++) {
							int id = list.getIntAt(i);
							addUser(id);
						}
					}
				}
			}
		});
	}
}
