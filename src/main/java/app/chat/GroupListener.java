/*
 * Callbacks that the session manager sends to registered views about group status, messages,
 * members, updates and loaded lists.
 */
package app.chat;

import java.util.Vector;

public interface GroupListener {
    void onStatusChanged(final int p0, final int p1);
    
    void onMessageReceived(final int p0, final String p1, final String p2, final int p3);
    
    void onMemberRemoved(final int p0);
    
    void onClosed();
    
    void onGroupUpdated(final GroupData p0);
    
    void onListLoaded( final int p0, final Vector p1);
}
