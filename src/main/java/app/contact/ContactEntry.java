package app.contact;

import app.util.FileUtil;
import data.SerialItem;

import java.util.Vector;

/**
 * A contact of the logged-in user, as the server's contact list gives it. userId and nick are the
 * same values as id and name; imageCode and faceId name the face picture, icon is its number.
 */
public class ContactEntry extends SerialItem {
	public int id;
	public int userId;
	public String name = "";
	public String nick = "";
	public String number = "";
	public String faceId = "0";
	public String imageCode = "0";
	public int icon;
	public String rank = "";

	public ContactEntry() {
	}

	public ContactEntry(int id, String name, String number, String faceId, String group) {
		this.set(id, name, number, faceId, group);
	}

	void set(int id, String name, String number, String faceId, String group) {
		this.id = this.userId = id;
		this.name = this.nick = name == null ? "" : name;
		this.number = number == null ? "" : number;
		this.faceId = this.imageCode = faceId == null || faceId.equals("") ? "0" : faceId;
		this.icon = FileUtil.parseInt(this.faceId, 0);
		this.rank = group == null ? "" : group;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public void copyFrom(SerialItem other) {
		try {
			Vector v = FileUtil.split('`', new String(other.toBytes(), "UTF-8"));
			this.set(Integer.parseInt((String) v.elementAt(0)), (String) v.elementAt(1), (String) v.elementAt(2),
					(String) v.elementAt(3), v.size() > 4 ? (String) v.elementAt(4) : "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** id`name`number`face`group (FileUtil.split leaves out an empty last field: no group) */
	@Override
	public byte[] toBytes() {
		try {
			Vector v = new Vector();
			v.addElement(String.valueOf(this.id));
			v.addElement(this.name);
			v.addElement(this.number);
			v.addElement(this.faceId);
			v.addElement(this.rank);
			return FileUtil.join('`', v).getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
