/*
 * Keeps one event's anchors in local storage and mirrors them to a server and to map labels. Each
 * anchor is one record under a prefix built from the event id, holding the anchor's text as UTF-8
 * encoded in Base64. forId keeps one manager per event id. On first use it reads the records,
 * which fills the category list, and starts a server sync; after a successful sync it resends
 * records that are still deleted, changed or local. store writes a record, then sends a delete or
 * starts an upload, tells the attached TransferTree, and rebuilds the anchor's label if one is on
 * the map.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.core.Listener;
import app.drawing2.BitmapHolder;
import app.map.NavigationLauncher;
import app.poi.Widget;
import app.ui2.BaseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.AbstractTreePanel;
import app.util.Base64Util;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.RecordStore;
import geo.coords.PinyinSorter;

import java.util.Hashtable;
import java.util.Vector;

public class EventAnchorManager implements EventListener {

/**
 * One manager per event id, filled by forId, so later calls get the same instance with its
 * listener and categories.
 */
static Hashtable<Integer, EventAnchorManager> cache = new Hashtable<Integer, EventAnchorManager>();

public static EventAnchorManager forId(int eventId) {
	EventAnchorManager manager =cache.get(eventId);
	if (manager == null) 
    {
		manager=new EventAnchorManager(eventId);	
		manager.loadEvents();
		final EventAnchorManager m = manager;
		// EventSyncer calls this listener only when the server answers with status 0, so nothing
		// is resent after a failed or rejected sync.
		manager.syncFromServer(new Listener() {
            public void onFinished(boolean success) {
            	m.resendPending();
            }
        });
		// The manager is cached right after the sync is requested, so later calls reuse it and do
		// not start a second sync.
		cache.put( new Integer(eventId), manager);
	}
	return manager;
}

@Override
public void onAdd(Anchor anchor) {
	store(anchor, null);
}

@Override
public void onRemove(Anchor anchor) {
	dismissEvent(anchor.anchorId);
}

/**
 * Every stored key except "md5" is parsed as an anchor id, so any other non-numeric entry would
 * throw. Deleted records get a fresh delete request, and changed or never-uploaded records get a
 * new MediaFetchTask.
 */
void resendPending() {
    String[] items = listStoredKeys();
    for (int i = 0; i < items.length; i++) {
        if (items[i].equals("md5")) continue;
        Anchor anchor = loadEvent(Long.parseLong(items[i]));
        if (anchor == null) continue;
        if (anchor.deleted) { new EventDeleter().requestDelete(anchor.anchorId,this);} 
        else if (anchor.isDirty() || anchor.local)new MediaFetchTask().start(anchor, null,this);
    }
}

/**
 * A local anchor never reached the server, so its file is simply removed. Any other anchor is kept
 * with deleted set and dirty at 1, so store sends the delete and resendPending can retry it.
 * loadEvents skips it either way.
 */
public void dismissEvent(long anchorId) {
	Anchor anchor = loadEvent(anchorId);
	if (anchor.local) {
		deleteStored(anchorId);
	} else {
		anchor.deleted = true;
		anchor.dirty = 1;
		store(anchor, null);
	}
	if (isDisplayed(anchor)) {
		removeEvent(anchor);
	}
	if (listener != null) {
		listener.removeNodeById(anchor.anchorId);
	}
}
	/**
	 * Called once the server confirms a delete, and by EventSyncer for clean records that the
	 * server no longer lists.
	 */
	public void deleteStored(long anchorId) {
		GameEngine.getLocalStorage().deleteFile(keyPrefix + anchorId);
		if (listener != null) {
			listener.removeNodeById(anchorId);
		}
	}

	private TransferTree listener = null;
	public void syncFromServer(Listener listener) {
		new EventSyncer().requestSync(listener, this);
	}

	/**
	 * Field initialisers run before this body, so for event 42 the prefix becomes
	 * "EVENT_ANCHORS/42/".
	 */
	EventAnchorManager(int eventId) {
		anchorId=eventId;
		keyPrefix=keyPrefix+anchorId+"/";
	}

	/**
	 * A null or empty text matches every anchor; otherwise the match is a case-sensitive substring
	 * of the name. The list is reloaded from storage, which also rebuilds the categories.
	 */
	public Vector<Anchor> findByText(String s) {
		Vector<Anchor> result = new Vector<Anchor>();
		Vector<Anchor> xs = loadEvents();
		for (int i = 0; i < xs.size(); i++) {
			Anchor anchor = xs.get(i);
			if (s == null || s.equals("") || anchor.name.indexOf(s) >= 0) {
				result.add(anchor);
			}
		}
		return result;
	}

	public Vector<String> getCategories() {
		return categories;
	}

	/**
	 * Holds the event id given to the constructor; EventSyncer sends it when listing anchors from
	 * the server.
	 */
	Integer anchorId=null;
	String keyPrefix="EVENT_ANCHORS/";
	Vector<String> categories = new Vector<String>();

	public void removeFromMap(long anchorId) {
		Widget widget = GameEngine.getNetworkManager().findWidget(anchorId, Widget.instanceCount);
		if (widget != null) {	
			GameEngine.getNetworkManager().detachWidget(widget);
		}
	}

public void removeEvent(Anchor anchor) {
    removeFromMap(anchor.anchorId);
}

public boolean isShown(long anchorId) {
	Widget widget = GameEngine.getNetworkManager().findWidget(anchorId, Widget.instanceCount);
	return widget != null;
}

public boolean isDisplayed(Anchor anchor) {
	return isShown(anchor.anchorId);
}
/**
 * Opens the prefix folder for writing and returns the names of its entries: anchor ids, plus
 * "md5", which callers skip.
 */
String[] listStoredKeys() {
	RecordStore ss = GameEngine.getLocalStorage();
	if (!ss.exists(keyPrefix)) { 
		ss.deleteFile(keyPrefix);
	}
	ss.openWritable(keyPrefix);
	return ss.listDirectories();
}


/**
 * Returns the anchors that are not deleted and, as a side effect, rebuilds the categories from
 * their distinct non-empty groups. For example, groups "x", "" and "x" give two entries: the
 * ungrouped label and then "x".
 */
Vector<Anchor> loadEvents() {
	Vector<Anchor> result = new Vector<Anchor>();
	String[] items = listStoredKeys();
	if (items.length > 0) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals("md5")) continue;
			Anchor anchor = loadEvent(Long.parseLong(items[i]));
			if (anchor == null || anchor.deleted) continue;
			result.add(anchor);
		}
	}
	
	categories.removeAllElements();
	for(int i=0;i<result.size();i++) {
	Anchor anchor=(Anchor)result.get(i);
	if (anchor.group.equals("")) {
		continue;
	}
	boolean found=false;
	for (int j = 0; j < categories.size(); j++) {
		if (anchor.group.equals(categories.elementAt(j))) {
			found=true;
			break;
		}
	}
	if (!found) {
		categories.addElement(anchor.group);
	}
	
	}

	new PinyinSorter().sortStrings(categories,true);
	// It is inserted after sorting, so the ungrouped label always stays at index 0.
	categories.insertElementAt(AbstractTreePanel.ungroupedLabel, 0);
	return result;
}

/**
 * Returns null when no file exists for the id, and also on any read, decode or parse error, after
 * printing the trace.
 */
public Anchor loadEvent(long anchorId) {
	try {
		String s = FileUtil.readString(keyPrefix + anchorId);
		if (s == null)
			return null;

		byte[] bs = Base64Util.decode(s);

		return Anchor.of(0, new String(bs,"UTF-8"));
	} catch (Exception re) {
		re.printStackTrace();
		return null;
	}
}

public void resetFlags(long anchorId) {
	Anchor anchor = loadEvent(anchorId);
	if (anchor != null) {
		anchor.dirty =0;
		anchor.local = false;
		store(anchor, null);
	}
}

public void setListener(TransferTree listener) {
	this.listener = listener;
}

	
	/**
	 * An id of 0 gets a fresh one from GeoFormat before anything else. Any exception is logged
	 * under code -1194 and not rethrown.
	 */
	public void store(Anchor anchor, UploadCallback cb) {
		try
		{
			if (anchor.anchorId == 0) {
				anchor.anchorId = GeoFormat.nextId();
			}
			Anchor old = loadEvent(anchor.anchorId);
			// An unchanged copy is not written, uploaded or shown again, so repeated stores of the
			// same anchor cost only one read.
			if (old != null && old.sameAs(anchor)) {
				return;
			}
			String s = anchor.toString();
			String v = Base64Util.encode(s.getBytes("UTF-8"));
			FileUtil.writeString(keyPrefix + anchor.anchorId, v);
			// While the engine is disabled, the delete and upload requests are skipped; the record
			// keeps its flags for resendPending.
			if (anchor.deleted) 
	        { if (GameEngine.isEnabled()) new EventDeleter().requestDelete(anchor.anchorId,this); } 
			else {
				if (anchor.isDirty() && GameEngine.isEnabled()) {					
					new MediaFetchTask().start(anchor,cb,this);
				}
				
				if (listener != null) {
					listener.onEntryChanged(anchor);
				}
				if (isDisplayed(anchor)) {
					buildView(anchor);
				}
			}
		} catch (final Exception re) {
			GameEngine.logError(-1194, re);
		}
	}

	public Widget showEvent(long anchorId) {
		Anchor anchor = loadEvent(anchorId);
		Widget view = createView(anchor);
		return view;
	}
	
	/**
	 * With mode true, the new label is also passed to addWidgetAt; otherwise this matches
	 * showEvent.
	 */
	public Widget showEventOptionally(long anchorId,boolean mode) {
		Anchor anchor = loadEvent(anchorId);
		Widget view = createView(anchor);
		if(mode)GameEngine.getNetworkManager().addWidgetAt(view);
		return view;
	}

	public Widget createView(Anchor anchor) {
		Widget view = buildView(anchor);
		GameEngine.registerUiManager();
		return view;
	}
	
	public Widget createViewOptionally(Anchor anchor,boolean mode) {
		Widget view = createView(anchor);
		if(mode)GameEngine.getNetworkManager().addWidgetAt(view);
		return view;
	}

	public void clearListener() {
		this.listener = null;
	}

	/**
	 * Any label with the same id is detached first, so the map holds at most one per anchor. The
	 * anchor is kept in the label's tag, so the menu listeners read it at tap time. The style
	 * image, alignment and text anchor are set only when catalogId resolves to an image.
	 */
	public Widget buildView(final Anchor a) {
        MenuItem components[] = new MenuItem[1];
        
        GeoPoint location = a.location;

        Widget old = GameEngine.getNetworkManager().findWidget(a.anchorId,Widget.instanceCount );
        if (old != null) {
        	GameEngine.getNetworkManager().detachWidget(old);
        }
        final Widget w = GameEngine.getNetworkManager().createLabel(a.anchorId,a.name, location, true, true);
        w.setColors(0x00a0ffa0, 0x00106010, -1, -1, -1, -1);
        w.tag = a;

        BitmapHolder img = Anchor.resolveStyle(a.catalogId);
        if (img != null) {
        	w.setImage(img);
        	w.setAlignment(Anchor.convertKind(a.catalogId));
        	w.setTextAnchor(Anchor.convertState(a.catalogId));
        }
        w.clearMenuItems();
        BaseListener lis = new BaseListener(w) {
            public void onEvent(NamedItem eventItem) {
            	Anchor e = ((Anchor) ((Widget)value).tag);
            	if (listener!= null) {
            		listener.onEntryChanged(e);
            	}
            }
        };
        w.setTapListener(true, lis);

        
        MenuItem editItem = new MenuItem(GameEngine.getLocalizedString(51));
        editItem.setListener(new BaseListener(w) {
            public void onEvent(NamedItem eventItem) {
                Anchor e=(Anchor)((Widget)value).tag;
                
                
                // The editor gets the shared categories vector, so it sees the list from the
                // latest loadEvents.
                WaypointScreen s=new WaypointScreen(EventAnchorManager.this,e,categories,null,true,true ,false);
                s.attachRemoveTarget();
                s.attachUpdateTarget();
                GameEngine.registerScene(s);
            }
        });
        w.addMenuItem2(editItem);

        MenuItem toggleItem = new MenuItem(GameEngine.getLocalizedString(594));
        toggleItem.setListener(new BaseListener(w) {
            public void onEvent(NamedItem eventItem) {
                // When this label is already active it passes null, otherwise the label itself, so
                // repeated taps switch it on and off.
                GameEngine.getNetworkManager().addWidgetAt(((GameEngine.getNetworkManager().getActiveWidget() == value) ? ((Widget)null) : ( ((Widget)value) )));
            }
        });
        w.addMenuItem2(toggleItem);
        components[0] = w.menu.getCenter();
        GeoPoint[] ps = new GeoPoint[1];
        ps[0] = ((Anchor) w.tag).location.clone();
        NavigationLauncher.showNavMenuForPoint(components[0], ps[0]);
        
        return w;
    }

}
