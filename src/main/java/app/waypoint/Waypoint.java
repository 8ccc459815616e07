/*
 * Represents a map point that adds a visibility flag to Anchor and converts to and from a
 * JsonItem. readFields fills the inherited fields key by key and builds the location in coordinate
 * state 1. toJson writes them back in state 1. clone round-trips through both and then takes a new
 * id.
 */
package app.waypoint;

import app.GeoPoint;
import app.GameEngine;
import app.anchor.Anchor;
import app.catalog.CodeTable;
import app.json.JsonItem;
import app.util.GeoFormat;

public class Waypoint extends Anchor {
	public boolean visible = true; // show / hide
	
	public Waypoint() {
	}
	
	public Waypoint(int lon, int lat, byte cs) {
		location = new GeoPoint(lon, lat, cs);
	}
	
	public Waypoint(Anchor p) {
		copyFrom(p);
	}
	
	public static Waypoint fromJson(JsonItem item) {
		Waypoint wp = new Waypoint();
		wp.readFields(item);
		return wp;
	}

	/**
	 * The JSON round trip copies every field toJson writes, then a fresh id replaces the copied
	 * one.
	 */
	@Override
	public Waypoint clone(){
		Waypoint wp = Waypoint.fromJson(this.toJson());
		wp.anchorId = GeoFormat.nextId();
		return wp;
	}
	
	public void readFields(JsonItem item) {
		// If the lon or lat key is missing, it stays 0.
		int lon = 0;
		int lat = 0;
		
		try {
			for (int i = 0, n = item.size2(); i < n; ++i) {
				JsonItem sub = item.getItem(i);
				String key = sub.getKey();
				
				if ("lon".equals(key)) {
					lon = sub.getInt();
				} else if ("lat".equals(key)) {
					lat = sub.getInt();
				} else if ("ele".equals(key)) {
					alt = sub.getInt();
				} else if ("id".equals(key)) {
					anchorId = sub.getLong();					
				} else if ("name".equals(key)) {
					name = sub.getString();
				} else if ("group".equals(key)) {
					group = sub.getString();
				} else if ("visibility".equals(key)) {
					visible = sub.getString().equals("0") ? false : true;
				} else if ("time".equals(key)) {
					createTime = sub.getInt();
				} else if ("props".equals(key)) {
					readProps(sub);
				} else if ("catalog".equals(key)) {
					setCatalog (sub.getString());
                    
                    // The text lookup only runs while no id is set, so an earlier catalog_id key
                    // takes priority, and a later one overwrites the looked-up id.
                    if(!this.getCatalog().equals("") && this.getCatalogId() == 0)
                    {
                        // if there are no ids, use catalog text to lookup id if possible 
                    	int catalog_id = CodeTable.findCode (CodeTable.getEntries(), this.getCatalog());
                    	this.setCatalogId(catalog_id);
                    }
				} else if ("catalog_id".equals(key)) {
					int cat = sub.getInt();
					this.setCatalogId(cat);
				} else if ("comm".equals(key)) {
					this.comm = sub.getString();
				} else if ("around".equals(key)) {
					around = sub.getString();
				} else if ("photos".equals(key)) {
					photos = sub.getString();
				} else if ("voices".equals(key)) {
					voices = sub.getString();
				} else if ("creator_id".equals(key)) {
					creatorId = sub.getInt();	
				} else if ("uuid".equals(key)) {
					anchorId = sub.getLong();	
				} else if ("is_share".equals(key)) {
					shared = sub.getInt() == 1 ? true : false;
				} else if ("is_gps_coord".equals(key)) {
					gpsCoord = sub.getInt() == 1 ? true : false;
				} else if ("feed".equals(key)) {
			    feed = sub.getString();
		    }
			}
			
			
			// The location is built after the loop, so lon and lat may appear in any order; an
			// exception in the loop skips this and keeps the previous location.
			location = new GeoPoint(lon, lat, (byte)1);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getCatalogId() { return catalogId; }
	public String getCatalog() { return catalog; }
	public void setCatalogId(int id) { catalogId = id; }
	public void setCatalog(String c) { catalog = c; }
	
	/**
	 * Reads custom fields from props
	 * @param props The props.
	 */
	public void readProps(JsonItem props) {
		if (props != null) {
			try {
				for (int i = 0; i < props.size2(); ++i) {
					JsonItem sub = props.getItem(i);
					String name = sub.getStringByKey("key");
					// Property names are compared with localized strings, so which entries are
					// recognized depends on the active language table.
					if (GameEngine.getLocalizedString(376).equals(name)) {
						around = sub.getStringByKey("value");	
					} else if (GameEngine.getLocalizedString(110).equals(name)) {
						comm = sub.getStringByKey("value");
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only around and comm are taken from the parsed bytes; a parse failure is printed and leaves
	 * both unchanged.
	 */
	public void fromBytes(byte[] data) {
		try {
			JsonItem props = new JsonItem();
			props.parseBytes(data);
			readProps(props);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JsonItem toJson() {
		JsonItem root = new JsonItem(11, "pt", null);
		root.putLong("id", anchorId); 
		if (group != null && !group.trim().equals("")) 
			root.putString("group", group);
		
		GeoPoint p = location;
		// A copy is converted, so the waypoint's own location keeps its original state.
		if (p.coordState != 1) {
			p = new GeoPoint(p.x, p.y, p.coordState);
			p.convertTo((byte) 1);
		}
		root.putLong("lon", p.x);
		root.putLong("lat", p.y);
		
		if (alt != 0) 
			root.putLong("ele", alt);
		if (!visible) 
			root.putLong("visibility", 0);
		
		if (name != null)
			root.putString("name", name);
			
		// These fields are always written, while group, ele, visibility, name, time and feed are
		// left out at their empty or default values.
		root.putLong("catalog_id", getCatalogId());
		root.putString("catalog", getCatalog());
		root.putLong("uuid", anchorId);
		root.putLong("is_share", shared ? 1 : 0);
		root.putLong("is_gps_coord", gpsCoord ? 1 : 0);
		root.putString("comm", comm);
		root.putString("around", around);
		root.putLong("creator_id", creatorId);
		
		if (createTime != 0)
			root.putLong("time", createTime);
		root.putString("photos", photos);
		root.putString("voices", voices);
		
		if (feed != null && feed.length() > 0)
			root.putString("feed",feed);
		
		return root;
	}
}
