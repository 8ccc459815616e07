/*
 * Receives SessionStore notices after an entry is saved, has its flags updated, or is removed.
 */
package app.session;

import persist.Persistable;

public interface SessionListener extends Persistable {
   void onSessionSaved(SessionEntry entry);

   void onSessionUpdated(SessionEntry entry);

   void onSessionRemoved(SessionEntry entry);
}
