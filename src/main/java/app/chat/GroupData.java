/*
 * Holds one chat group's record and turns it into a byte form and back. toBytes writes 15 fields
 * in a fixed order, joined with a backtick and encoded as UTF-8. loadFromBytes reads the fields
 * back by the same positions, and copyFrom uses that round trip to copy another item. The members
 * vector, the role labels set in the static block and the helpers built on them answer lookups and
 * admin checks for the current user's role.
 */
package app.chat;

import data.SerialItem;
import app.GameEngine;
import app.editor.MapEditor;
import app.util.FileUtil;

import java.util.Vector;

public class GroupData extends SerialItem {
    /**
     * These role constants hold localized text, so isAdmin only works if groupType contains
     * exactly the same localized label.
     */
    public static final String TYPE_OWNER;
    public static final String TYPE_ADMIN;
    public static final String TYPE_MEMBER;
    public static final String TYPE_GUEST;

    public int groupId;
    public String groupName = "";
    public String description = "";
    public String groupType = "";
    public String location = "";
    public int creatorId;
    public String createTime = "";
    public int maxMembers;
    public int memberCount;
    public String lastJoinTime = "";
    public String startTime = "";
    public String endTime = "";
    public int longitude = 0;
    public int latitude = 0;
    public String logo = "";
    public int flags = 0;
    /**
     * picture, logoBytes, dirty and members are not written by toBytes, so copyFrom leaves them as
     * they were in this object.
     */
    public MapEditor picture = null;
    public byte[] logoBytes = null;
    public boolean dirty = false;
    /**
     * May be null; getMember then returns null and removeMember only adjusts memberCount.
     */
    public Vector<GroupMember> members;
    
    static {
        TYPE_OWNER = GameEngine.getLocalizedString(195);
        TYPE_ADMIN = GameEngine.getLocalizedString(196);
        TYPE_MEMBER = GameEngine.getLocalizedString(197);
        TYPE_GUEST = GameEngine.getLocalizedString(198);
    }
    
    @Override
    public int getId() {
        return this.groupId;
    }
    
    @Override
    public void copyFrom(SerialItem other) {
        this.name = other.name;
        // If other.toBytes() returns null, the String constructor throws inside loadFromBytes,
        // which prints the error and leaves every field unchanged.
        this.loadFromBytes(other.toBytes());
    }
    
    @Override
    public byte[] toBytes() {
        try {
            // The order of these elements is the record format: loadFromBytes reads the same
            // indices, so a new field has to be appended after logo at both ends.
            Vector v = new Vector();
            v.addElement(String.valueOf(this.groupId));
            v.addElement(this.groupName);
            v.addElement(this.description);
            v.addElement(this.groupType);
            v.addElement(this.location);
            v.addElement(String.valueOf(this.creatorId));
            v.addElement(this.createTime);
            v.addElement(String.valueOf(this.maxMembers));
            v.addElement(String.valueOf(this.memberCount));
            v.addElement(this.lastJoinTime);
            v.addElement(this.startTime);
            v.addElement(this.endTime);
            v.addElement(String.valueOf(this.longitude));
            v.addElement(String.valueOf(this.latitude));
            v.addElement(this.logo);
            return FileUtil.join('`', v).getBytes("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public void loadFromBytes(byte[] data) {
        try {
            // Fields are read by position; if the record has fewer than 14 fields, elementAt
            // throws part way, and the fields already read keep their new values while the rest
            // keep the old ones.
            Vector v = FileUtil.split('`', new String(data, "UTF-8"));
            // Numeric fields go through parseIntOrZero, so a field such as "abc" or "" loads as 0
            // instead of stopping the load.
            this.groupId = this.parseIntOrZero((String)v.elementAt(0));
            this.groupName = (String)v.elementAt(1);
            this.description = (String)v.elementAt(2);
            this.groupType = (String)v.elementAt(3);
            this.location = (String)v.elementAt(4);
            this.creatorId = this.parseIntOrZero((String)v.elementAt(5));
            this.createTime = (String)v.elementAt(6);
            this.maxMembers = this.parseIntOrZero((String)v.elementAt(7));
            this.memberCount = this.parseIntOrZero((String)v.elementAt(8));
            this.lastJoinTime = (String)v.elementAt(9);
            this.startTime = (String)v.elementAt(10);
            this.endTime = (String)v.elementAt(11);
            this.longitude = this.parseIntOrZero((String)v.elementAt(12));
            this.latitude = this.parseIntOrZero((String)v.elementAt(13));
            // logo is optional, so records without a 15th field still load.
            if (v.size() > 14) {
                this.logo = (String)v.elementAt(14);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Linear search by id that returns the first match, or null when the list is missing or has no
     * such id.
     */
    public GroupMember getMember(int uid) {
        if (this.members == null) {
            return null;
        }
        for (int i = 0; i < this.members.size(); ++i) {
            if (((GroupMember)this.members.elementAt(i)).id == uid) {
                return (GroupMember)this.members.elementAt(i);
            }
        }
        return null;
    }
    
    public boolean isNotAdmin() {
        return !this.isAdmin();
    }
    
    public boolean isAdmin() {
        // A null groupType counts as not admin; owners count as admins too.
        return this.groupType != null && (this.groupType.equals(TYPE_ADMIN) || this.groupType.equals(TYPE_OWNER));
    }
    
    public void loadMembers() {
        GameEngine.getSessionManager().loadMembers(this.groupId);
    }
    
    /**
     * memberCount is decremented on every call, whether or not the id was found in members.
     */
    public void removeMember(int uid) {
        GroupMember m = this.getMember(uid);
        if (m != null) {
            this.members.remove(m);
        }
        --this.memberCount;
    }
    
    /**
     * For example "42" gives 42, while "4x" or null prints the exception and gives 0.
     */
    int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
