/*
 * Lists the profile's contacts who are not yet members of the group as single-select options. On
 * commit it joins the ids of the selected contacts with '|' and sends them, with the user and
 * group ids, through ApiService.inviteEventFriends.
 */
package app.chat;

import app.GameEngine;
import app.ui2.TreeNode;
import app.ui3.ItemPanel;
import app.util.ApiService;
import app.contact.ContactEntry;

import java.util.Vector;

public class TrackPickerForm extends ItemPanel {
    int selectedCount = 0;
    GroupData group;
    
    public TrackPickerForm( GroupData group) {
        super(null, GameEngine.getLocalizedString(199));
        this.setMultiSelect(false);
        this.group = group;
        this.populateTracks();
    }
    
    @Override
    public void commit() {
        StringBuffer buf = new StringBuffer();
        // Example: selected contacts with ids 5 and 9 give "5|9"; with nothing selected, an empty
        // string is sent.
        for (int i = 0; i < this.getOptionCount(); ++i) {
            TreeNode node = this.getOption( i);
            if (this.isSelected(node)) {
                if (buf.length() != 0) {
                    buf.append('|');
                }
                buf.append(((ContactEntry)node.userData).id);
            }
        }
        ApiService.inviteEventFriends(  0L, GameEngine.settings.userId, group.groupId, buf.toString(), null);
        super.commit();
    }
    
    public void populateTracks() {
        Vector v = GameEngine.getProfile().getContacts();
        for (int i = 0; i < v.size(); ++i) {
            ContactEntry contact = (ContactEntry)v.elementAt(i);
            GroupMember m = this.group.getMember(contact.id);
            // Contacts already in members are skipped; if members is null, getMember returns null
            // and every contact is listed.
            if (m == null) {
                this.addOption( 0, contact.name, contact, false, 0);
            }
        }
        this.resetExpansion();
    }
}
