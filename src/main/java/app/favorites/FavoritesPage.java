/*
 * Shows favourite map points for the current map view and backs the settings that choose them.
 * Selected catalog codes become group 1 and the mode becomes group 2; each group keeps a table of
 * the widgets it has put on the map. While the page is active, map moves and setting changes flag
 * a request, which the polled isEnabled sends once its guards pass. onComplete then rebuilds each
 * group's table from the reply, reusing or creating widgets and removing those no longer listed.
 */
package app.favorites;

import app.util.ApiService;
import app.util.ConfigStore;
import app.util.IntRect;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.ui2.Listener;
import app.ui2.NamedItem;

import app.drawing2.BitmapHolder;

import app.poi.LabelProvider;
import app.poi.PhotoMessageView;
import app.poi.Widget;

import app.ui3.ItemPanel;
import app.ui3.ScreenListener;

import app.map4.BaseComponent;

import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;

import app.view.DeviceView;
import app.anchor.Anchor;
import app.catalog.CodeTable;
import app.GeoPoint;
import app.GameEngine;

public class FavoritesPage extends BaseComponent implements ScreenListener, Listener, ResponseListener, LabelProvider
{		

	/**
	 * Each entry is a FavoriteGroup with a unique id, since addGroup skips an id already present;
	 * group 1 holds anchor widgets keyed by Long, group 2 photo widgets keyed by Integer.
	 */
	Vector groups = new Vector();
	/**
	 * Stamped with GameEngine.startTime on activation, on each timer reset and on each send;
	 * isEnabled waits until 800 of those units have passed.
	 */
	long lastRequest = 0;
	/**
	 * Set when a new request is due, cleared when one is sent or the page deactivates.
	 */
	boolean pendingReq = false;
	int interval = 2000;
	boolean selected = false;
	/**
	 * Chosen catalog codes as Integer values, joined into group 1's flag by joinSelected.
	 */
	Vector selection = new Vector();
	/**
	 * 0 means no group 2; 1 to 3 is sent as group 2's flag and stored under the "MPA" config key.
	 */
	int mode = 0;
	/**
	 * Cleared when a request is sent and set again in onComplete, so a new request waits for the
	 * previous reply.
	 */
	boolean dirty = true;
	
	
	class FavoriteGroup
	{
		Hashtable content = new Hashtable();
		int groupID = 0;
		String groupFlag;	
		
		FavoriteGroup(int groupID, String groupFlag)
		{
			this.groupID = groupID;
			this.groupFlag = groupFlag;
		}
	}
	
	
	Hashtable getContentTable(int groupID)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			FavoriteGroup group = (FavoriteGroup)groups.elementAt(i);
			if (group.groupID == groupID)
				return group.content;					
		}
		return null;		
	}

	void setContentTable(int groupID, Hashtable content)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			FavoriteGroup group = (FavoriteGroup)groups.elementAt(i);
			if (group.groupID == groupID)
			{
				group.content = content;
				break;
			}					
		}	 		
	}

	FavoriteGroup getGroup(int groupID)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			FavoriteGroup group = (FavoriteGroup)groups.elementAt(i);
			if (groupID == group.groupID)
				return group;
		}		
		return null;
	}

	/**
	 * groups cannot be empty after the add, so activate runs on every call and relies on its own
	 * early return.
	 */
	void addGroup(FavoriteGroup group)
	{
		if (getGroup(group.groupID) == null)
			groups.addElement(group);	
		
		if (groups.size() > 0)
			this.activate();		
	}

	/**
	 * Takes the group's widgets off the map before dropping it, and deactivates the page once the
	 * last group is gone.
	 */
	void removeGroup(int groupID)
	{

		for (int i = 0; i < groups.size(); i++)
		{
			FavoriteGroup group = (FavoriteGroup)groups.elementAt(i);

			if (groupID == group.groupID)
			{
				// hide points
	
				Hashtable table = group.content;

				for (Enumeration e = table.elements(); e.hasMoreElements();)
				{
					Widget widget = (Widget)e.nextElement();										
					callback.removeWidget(widget);					
				}
	
				// clean table
				table.clear();				
				groups.removeElementAt(i);
				break;
			}
		}
		
		if (groups.size() == 0)
			this.deactivate();
		
	}
	
	/**
	 * Takes every group's widgets off the map and empties their tables, then detaches from the
	 * network manager and clears the selection.
	 */
	void deactivate()
	{
		if (isActive() == false)
			return;
		
		// Cleared before setRange(10, 0) below, because that call reaches saveSelection and
		// removeGroup(1), whose possible deactivate call must return at once.
		selected = false;
		pendingReq = false;
		
		for (int i = 0; i < groups.size(); i++)
		{
			FavoriteGroup group = (FavoriteGroup)groups.elementAt(i);
			Hashtable table = group.content;

			for (Enumeration e = table.elements(); e.hasMoreElements();)
			{
				DeviceView widget = (DeviceView)e.nextElement();				
				callback.removeWidget(widget);
				
			}
			table.clear();			
		}
		
		GameEngine.getNetworkManager().removeListener(this);
		this.setRange(10, 0);
		
		GameEngine.requestRepaint();
	}
	
	public boolean isActive()
	{
		return selected;
	}
	
	
	/**
	 * For each key of srcTab missing from abnchorTab, removes the widget from the map and the
	 * entry from srcTab.
	 */
	void removeStale(Hashtable srcTab, Hashtable abnchorTab)
	{
		Object key;

    	Enumeration e = srcTab.keys();		
		
		while (e.hasMoreElements())
		{			
			key = e.nextElement();
				
			if (abnchorTab.containsKey(key) == false)
			{
				Widget widget = (Widget)srcTab.get(key);				
				callback.removeWidget(widget);
				
				srcTab.remove(key);
			}
		}		
	}	
	

	@Override
	public void setPosition(int posX, int posY)
	{
		
		if( this.isActive() )
		{

		    // further requests
			this.resetTimer();
		}
	    
	}
	
	/**
	 * Returns false on every path; its work is sending one request when one is pending, 800 units
	 * have passed, the last reply has arrived, groups exist, the network is free and unblocked,
	 * the engine is enabled and the main template is current.
	 */
	@Override
	public boolean isEnabled() 
	{		
		if (!pendingReq)
			return false;
		
		long tickCount = GameEngine.startTime;
		
		if (tickCount - lastRequest < 800 || !dirty)
			return false;
		

		if (this.groups.size() == 0)
			return false;

		if ((GameEngine.getNetworkManager().isBusy() == true)
			|| (GameEngine.getNetworkManager().isBlocked() == true)
			|| GameEngine.isEnabled() == false
			|| (GameEngine.uiManager != GameEngine.getMainTemplate()))
			return false;
		
		IntRect rt = callback.getMapRect();

		IntRect rs = callback.getScreenRect();
		
		// Built as id or id,flag per group, joined by '|': group 1 with flag "5,7" and group 2
		// with flag "2" give "1,5,7|2,2".
		String anchorRequestType = "";

		// Clearing the flag and stamping the time before sending means a later map move restarts
		// the wait.
		pendingReq = false;		
		lastRequest = tickCount;		
		
		// send request
		for (int i = 0; i < this.groups.size(); i++)
		{
			FavoriteGroup group = (FavoriteGroup)this.groups.elementAt(i);
          
			if ("".equals(anchorRequestType) == false)
				anchorRequestType += "|";
			
			anchorRequestType += group.groupID;
			
			if (group.groupFlag != null)
				anchorRequestType += "," + group.groupFlag;
		}

		ApiService.getNearAnchorsForCheck(0, rt.x, rt.y, rt.width, rt.height, rs.width, rs.height, anchorRequestType, this);
		dirty = false;
		
		return false;
	}


	public BitmapHolder loadAnchorImage()
	{
		return GameEngine.getCachedImage("/res/active_anchor.png");		
	}
	
	@Override
	public void onComplete(Request item)
	{
		// Set before any check so an unsent or failed request still lets isEnabled send the next
		// one.
		this.dirty = true;
		
		if (item.sent != true)
			return;
		
		JsonItem root = item.parseResponse();
		
		if (root.findItem("error") == null)
		{
			JsonItem itemSet = root.findItem("result");
			// loop through items
			for (int cursor = 0; cursor < itemSet.size2(); cursor++)
			{
				JsonItem subItem = itemSet.getItem(cursor);

				try
				{
						
					// Catalog 1 entries carry anchor strings, catalog 2 entries photo objects; an
					// exception skips only the rest of the current entry.
					if (subItem.findItem("catalog").getInt() == 1)
					{
						JsonItem slot = subItem.findItem("data");
						
						Hashtable anchroMap = new Hashtable();
						//take table from group
						Hashtable stored = this.getContentTable(1);
						
						for (int i = 0; i < slot.size2(); i++)
						{
							Long key = loadMarker(slot.getStringAt(i), stored);
							
							anchroMap.put(key, stored.get(key));
						}
						
						//delete all anchors which are not listed in result
						removeStale(stored, anchroMap);
						setContentTable(1, anchroMap);
					}
					else
					if (subItem.findItem("catalog").getInt() == 2)
					{
						
						JsonItem slot = subItem.findItem("data");
						Hashtable resultMap = new Hashtable();
						//take table from group
						Hashtable stored = this.getContentTable(2);									
						
						// Items loadPoi rejects return null and stay out of resultMap, so
						// removeStale also takes their old widgets off the map.
						for (int i = slot.size2() - 1; i >= 0; i--)
						{
							
							Integer key = loadPoi(slot.getItem(i), stored);
							
							if (key == null)
								continue;
							
							resultMap.put(key, stored.get(key));
						}					
						//delete all points which are not listed in result					
						removeStale(stored, resultMap);
						setContentTable(2, resultMap);					
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
					
					
			}
		}
		
		GameEngine.requestRepaint();
	}
	
	public int[] getCatalogIds()
	{		
		return CodeTable.getCodes(CodeTable.getEntries());					
	}
	
	@Override
	public void onEvent(NamedItem namedItem)
	{
		
	}
	
	/**
	 * Keys the parsed anchor by anchorId; a stored widget is re-added if the map no longer finds
	 * it under type 3, otherwise an existing map widget is reused with incrementDepth or a new
	 * DeviceView is made, and either is put into stored for the caller to read back.
	 */
	Long loadMarker(String anchorData, Hashtable stored)
  {
  	Long key;
  	
    Anchor anchor = Anchor.of(-1, anchorData);
    
		key = new Long(anchor.anchorId);
		
  	if (stored.containsKey(key) == true)  		
  	{
  		DeviceView widget = (DeviceView)callback.findWidget(key.intValue(), 3);
  		
    	if (widget == null)
    	{
    		callback.addWidget((DeviceView)stored.get(key));  		
        	
    	}    	  	   
  	}
  	else
  		{    		  		
	    	DeviceView widget = (DeviceView)callback.findWidget(key.intValue(), 3);
	    	
	    	//if already created- set old comp for result
	    	if (widget != null)
	    	{
		    	widget.incrementDepth();		    	
	    	}
	    	else
    		{	    		
	    		
		    	// A missing style icon triggers the image load below and leaves the widget without
		    	// an alignment.
		    	BitmapHolder icon = Anchor.resolveStyle(anchor.catalogId);
		    	
		    	boolean anchorDownload = false;
		    	
		    	if (icon == null)
		    	{
		    		this.loadAnchorImage();		    		
		    		
		    		anchorDownload = true;
		    	}
		    	
		    	widget = new DeviceView(anchor);
		    	
		    	widget.selected2 = true;
		            
		    	callback.addWidget(widget);   	  			
		    	
		    	widget.setTextAnchor(Anchor.convertState(anchor.catalogId));
		    	widget.setCaptionEnabled(true);
		    	
		    	//not cached
		    	if (anchorDownload == false)
		    		widget.setAlignment(Anchor.convertKind(anchor.catalogId));
    		}
		    
		    stored.put(key, widget);
  		}
  	return key;    
  }
	
	
	/**
	 * Same reuse rules as loadMarker with widget type 8, keyed by the item's id; a missing or
	 * empty pic returns null before stored is touched.
	 */
	Integer loadPoi(JsonItem item, Hashtable stored)
	{
		Integer key = new Integer(item.getIntByKey("id"));
		
		if (item.getStringByKey("pic") == null
				|| item.getStringByKey("pic").equals(""))
			return null;

		if (stored.containsKey(key) == true)
		{
		
			PhotoMessageView widget = (PhotoMessageView)callback.findWidget(key.intValue(), 8);
			
			// not shown, add the stored one again
	    	if (widget == null)
	    	{
	    		callback.addWidget((PhotoMessageView)stored.get(key));    	
	    	}    	  	   
		}
		else
		{			
			//check if already created
	    	PhotoMessageView widget = (PhotoMessageView)callback.findWidget(key.intValue(), 8);
	    	
	    	//if already created- set old comp for result
	    	if (widget != null)
	    	{
	    		widget.incrementDepth();
	    			    		
	    	}
	    	else
    		{
	    		widget = new PhotoMessageView(key, item.getStringByKey("title"), new GeoPoint(item.getIntByKey("longitude"), item.getIntByKey("latitude"), callback.getCoordSystem()));	    		
	        	widget.setDetails(item.getIntByKey("uid"),
	        			item.getStringByKey("upd_time"),
	        			item.getStringByKey("cre_time"),
	        			item.getStringByKey("content"),
	        			item.getStringByKey("tel"),
	        			item.getStringByKey("pic"),
	        			item.getIntByKey("credit"),
	        			item.getIntByKey("classid"));
	        	
	        	callback.addWidget(widget);
    		}
		    
		    stored.put(key, widget);
		}
		
		return key;
	}
	
	@Override
    public void onShow()
    {
      deactivate();
    }

	@Override
	public void onReset()
	{
		// Deactivating first empties the tables and selection, so activate starts fresh with a
		// request due.
		deactivate();
		activate();
		super.onReset();
	}

	@Override
	public void setState(int value)
	{
		resetTimer();
	}


	@Override
	public void onStart()
	{
		// Clears the selection and each catalog code while leaving mode as it is, then detaches
		// from the network manager.
		resetDefaults();
		
		GameEngine.getNetworkManager().removeListener(this);

		markFinished();
	}

    
	@Override
    public void onStop()
    {
      selectAll();
    }    

	@Override
    public void onClose()
    {
    	// Settings panel filled from this page as provider, with rows for id 10 and each catalog
    	// code; committing refreshes the network manager.
    	class FavoritesItemPanel extends ItemPanel
    	{
    		public FavoritesItemPanel()
    		{
    			super(null, GameEngine.getLocalizedString(233));
    			
    			populate();
    			
    			hoverSelect = false;
    		}
    		
    		@Override
    		public void commit()
    		{
    			super.commit();		
    			GameEngine.getNetworkManager().refresh();					
    		}
    		
    		public void populate()
    		{
    			
    			this.addFromTable(0, FavoritesPage.this, 10, 0);
    			
    			int[] codes = FavoritesPage.this.getCatalogIds();
    			
    			for (int i = 0; i < codes.length; i++)
    			{
    				Integer code = new Integer(codes[i]);		
    				this.addFromTable(1, FavoritesPage.this, code.intValue(), 0);
    				
    			}
    			resetExpansion();
    		}
    	}
    	
    	GameEngine.registerScene( new FavoritesItemPanel() );
    	
    } 

    public void selectAll()
    {
      // setRange(10, 1) has no effect because id 10 accepts only 0; the loop selects each catalog
      // code in turn.
      this.setRange( 10, 1 );
      
  		// select points
  		
      int[] pts = this.getCatalogIds();
      
  		for (int i = 0; i < pts.length; i++)
  		{
  			this.setRange(pts[i], 1);
  		}
    }

	void activate()
	{
		if (isActive())
		{
				return;			
		}

		//notify the network manager
		GameEngine.getNetworkManager().addListener(this);  
		this.setRange(10, 1);
	    
		// The first request waits the same 800 units as any later one.
		lastRequest = GameEngine.startTime;
		pendingReq = true;
    
		selected = true;
	}

	public void resetTimer()
	{
		if (this.isActive())
		{
			lastRequest = GameEngine.startTime;
			pendingReq = true;			
		}
	}

	@Override
	public void onPause()
	{
		activate();    			
	}
	
	/**
	 * Stores the mode, then adds, updates or removes group 2 to match: setMode(3) gives it the
	 * flag "3", setMode(0) drops it and may deactivate the page.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		ConfigStore.put("MPA", "" + this.mode);
		
		if (this.mode == 0)
			this.removeGroup(2);
		else
		{
			FavoriteGroup group = this.getGroup(2);
			if (group == null)
				this.addGroup(new FavoriteGroup(2, String.valueOf(this.mode)));
			else
				group.groupFlag = String.valueOf(this.mode);
		}

		resetTimer();
	}
	
	public void resetDefaults()
	{
		this.setRange(10, 0);
		
		int[] pts = this.getCatalogIds();
		for (int i = 0; i < pts.length; i++)
		{
			this.setRange(pts[i], 0);
		}
	}
	
	/**
	 * Mirrors the selection into group 1: empty removes the group, otherwise its flag becomes
	 * joinSelected, such as "5,7" for codes 5 then 7.
	 */
	void saveSelection()
	{
		if (this.selection.size() == 0)
			this.removeGroup(1);
		else
		{
			FavoriteGroup group = this.getGroup(1);
			if (group == null)
				this.addGroup(new FavoriteGroup(1, this.joinSelected()));
			else
				group.groupFlag = this.joinSelected();
		}
		
		resetTimer();
	}

	public String joinSelected()
	{		  		
	    if (selection.size() == 0)
	    	return "";
	  	
	  	
	  	StringBuffer buf = new StringBuffer();
	  	
	  	for (int i = 0; i < selection.size(); i++)
	  	{
	  		if (buf.length() != 0)
	  			buf.append(',');
	  		
	  		buf.append((Integer)selection.elementAt(i));	  				
	  	}
	  	
	  	return buf.toString();
	  }

	// id 0 clears the whole selection
	public void addSelection(int id)
	{
		if (id == 0)
			selection.removeAllElements();
		else
			selection.addElement(new Integer(id));
		
		saveSelection();
	}

	// id 0 clears the whole selection
	public void removeSelection(int id)
	{
		if (id == 0)
			selection.removeAllElements();
		else
			selection.removeElement(new Integer(id));
		
		saveSelection();
	}

	/**
	 * Ids 0 to 3 act as radio buttons for the mode, accepting only the value that turns them on,
	 * with id 0 meaning mode 0; id 10 accepts only 0 and clears the selection; any other id is a
	 * catalog code added for a nonzero value, removed for 0.
	 */
	@Override
	public void setRange(int id, int value)
	{
		
		if(id == 0)
		{  
			if(value != 0)
				return;
			
			setMode(value);
			return;
		}
		else if(id == 1)
		{  
			if(value != 1)
				return;
			
			setMode(1);
			return;
		}
		else if(id == 2)
		{  
			if(value != 1)
				return;
			
			setMode(2);
			return;
		}
		else if(id == 3)
		{  
			if(value != 1)
				return;
			
			setMode(3);
			return;
		}
		else
		{
			if (id == 10)
			{
				if(value != 0)
					return;
				
				id = 0;
				selection.removeAllElements();
			}
			else if(value == 0)
			{
				selection.removeElement(new Integer(id));
			}
			else
				selection.addElement(new Integer(id));
		}
		
		saveSelection();
	}

	/**
	 * Mirrors setRange: id 0 is on for any nonzero mode, id 10 while any code is selected, other
	 * ids when that code is selected.
	 */
	@Override
	public int valueAt(int id)
	{
			 		
		if(id == 0)
		{
			return (mode != 0) ? 1 : 0;
		}
		else if(id == 1)
		{
			return (mode == 1) ? 1 : 0;
		}
		else if(id == 2)
		{
			return (mode == 2) ? 1 : 0;
		}
		else if(id == 3)
		{
			return (mode == 3) ? 1 : 0;
		}
		else if(id == 10)
		{			
			return (selection.size() != 0) ? 1 : 0;
		}
		else
		{
				// check if point is selected
				return selection.contains(new Integer(id)) ? 1 : 0;
		}
	}

	/**
	 * Ids 0 to 3 and 10 map to fixed localized strings; other ids use the CodeTable name, or a
	 * fallback localized string when none exists.
	 */
	@Override
	public String labelAt(int id)
	{
		
		String name = null;
		
		switch (id)
		{
			case 0:
			name = GameEngine.getLocalizedString(228);
			break;
			
			case 1:
			name = GameEngine.getLocalizedString(229);
			break;
			
			case 2:
			name = GameEngine.getLocalizedString(230);
			break;

			case 3:
			name = GameEngine.getLocalizedString(231);
			break;

			case 10:
			name = GameEngine.getLocalizedString(182);
			break;

			
			default:
		
			if (CodeTable.findName(id) != null)
				name = CodeTable.findName(id);
			else
				name = GameEngine.getLocalizedString(232);
			
		}
		
	    return name;
	}
}
