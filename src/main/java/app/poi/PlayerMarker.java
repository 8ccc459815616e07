/*
 * A map marker for another player's device, labelled with the name or its last four digits, and
 * holding a per-day track in which its positions are recorded. updatePosition accepts only newer
 * timestamps, adds each one to the track, may recentre the map, and then refreshes highlighting
 * and route state. The marker shows a colour face while its last update is under ten minutes old
 * and a grey one otherwise, but an icon is only set while `shown` is true, which the "SPF" named
 * value turns on or off through putValue. A popup menu toggles map selection, following, track
 * activation and saving, and opens a device panel. destroy unregisters the listener and closes and
 * deactivates the track.
 */
package app.poi;

import app.GameEngine;
import app.GeoPoint;
import app.core.KeyValueListener;
import app.drawing2.BitmapHolder;
import app.editor.MapEditor;
import app.follow.FollowManager;
import app.geo.mark.NavigationEngine;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.FirmwareVersion;
import app.map4.Track;
import app.contact.ContactEntry;
import app.storage.StorageService;
import app.tracking.TrackingManager;
import app.trace.DevicePanel;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.IntPoint;
import app.util.IntRect;

public class PlayerMarker extends Widget implements ResponseListener, KeyValueListener{

	public PlayerMarker(int uid, String name, GeoPoint coord){
		super(uid);
		// playerId must be set before ensureTrack, which builds the track name from it.
		playerId = uid;
		resetState();
		mode3 = 2; // the kind that ElementLayer.findElementById looks up
		setFont(GameEngine.fontSelectedMedium);
		setAnchor(5);
		// An all-digit name such as "5551234" is shortened to "1234"; other names stay whole.
		if(GeoFormat.isDigits(name)){
			if(name.length() > 4)
				name = name.substring(name.length() - 4);
		}
		setStyledLabel(name, 0xe0e0e0, 0x202020, 0x40000000, 0x80ffffff,
				0xffffff, 0x4040ff, 1);
		setCoord(coord);
		ensureTrack();
		menu = new ItemListView();
		menu.setViewMode(1);
		MenuItem root = menu.getRootItem();
		trackButton = new MenuItem(GameEngine.getLocalizedString(1011));
		root.appendItem(trackButton);
		// These buttons are field initializers, which run before this constructor body, so they
		// already exist here; only trackButton is created in the constructor.
		root.appendItem(commentsButton);
		root.appendItem(selectButton);
		root.appendItem(favoriteButton);
		root.appendItem(refreshButton);
		// followButton is static, so each marker whose menu includes it appends the same MenuItem
		// instance.
		if(GameEngine.getStorage().isOpen() && GameEngine.getStorage().isLoggedIn())
			root.appendItem(followButton);
		menu.setListener(this);
		hitTestEnabled = true;
		ContactEntry me = GameEngine.getProfile().getContact(uid);
		// Without a contact entry, iconId keeps its default "0".
		if(me != null)
			iconId = String.valueOf(me.icon);		
		// Registers for the "SPF" value that putValue turns into showIcon or clearIcon.
		GameEngine.addNamedListener(this, "SPF");
	}

	private void unhighlight() {
		// Acts only on a change of state; the face image is swapped only while the icon is shown,
		// and the label colours change either way.
		if(highlighted3){
			highlighted3 = false;
			if(shown)
				setIcon(GameEngine.getFaceImageGrayByName(iconId));
			setLabelColors(0xc0c0c0, 0x404040);
			setLabelBackground(Integer.MIN_VALUE, 0x80ffffff);
		}
	}

	private void highlight() {
		if(!highlighted3){
			highlighted3 = true;
			if(shown)
				setIcon(GameEngine.getFaceImageByName(iconId));
			setLabelColors(0xff4040, 0xfd6f03);
			setLabelBackground(Integer.MIN_VALUE, 0x80ffffff);
		}
	}
	
	public BitmapHolder getIcon(){				
		BitmapHolder img;
		if(highlighted3)
			img = GameEngine.getFaceImageByName(iconId);
		else
			img = GameEngine.getFaceImageGrayByName(iconId);
		
		return img;
	}
	
	public void clearIcon(){
		shown = false;
		setIcon(null);
	}

	public boolean isTracking(){
		return trackButton.isChecked();
	}
	@Override
	public void closeMenu(){
		// Syncs both check marks with the current selection and track activity before the menu
		// closes.
		if(GameEngine.getNetworkManager().getSelected() == this)
			selectButton.setChecked(true);
		else
			selectButton.setChecked(false);
		if(GameEngine.getAudioManager().isActive(trackName))
			favoriteButton.setChecked(true);
		else
			favoriteButton.setChecked(false);
		super.closeMenu();
	}
	void ensureTrack(){
		if(track == null){
			// For player 42 the name is "others/" plus the date formatted with pattern "Ymd", then
			// "_42"; one track is reused for the marker's lifetime.
			trackName = "others/"+DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd")+"_"+playerId;
			GameEngine.getAudioManager().createTrack(trackName);
			track = GameEngine.getAudioManager().getTrack(trackName);
			// Debug overlay is on only when setting "GTS" equals 1.
			track.debugOverlay = GameEngine.getIntSetting("GTS", 0) == 1;
		}
	}
	/** Set icon #Id **/
	public void setIconId(String id){
		this.iconId = id;
	}
	
	public void setTrackEnabled(boolean on){
		trackButton.setChecked(on);
	}
	
	public void setHighlighted(boolean highlighted){
		if(highlighted == highlighted3)
			return;
		if(highlighted)
			highlight();
		else
			unhighlight();
	}

	/** A device going on or off line shows as a highlighted or grey marker. */
	public void setOnline(boolean online){
		setHighlighted(online);
	}

	public void setFace(int face){
		setIconLevel(face);
	}

	public void showIcon(){
		shown = true;
		BitmapHolder img = getIcon();
		setIcon(img);
	}
	
	public void setTracking(boolean tracking){

		ensureTrack();
		if(tracking){
			// Activation and deactivation happen only when the track's state actually differs.
			if(!GameEngine.getAudioManager().isActive(trackName))
				GameEngine.getAudioManager().activate(trackName);
		} else {
			if(GameEngine.getAudioManager().isActive(trackName))
				GameEngine.getAudioManager().deactivate(trackName);
		}
	}
		
	public void updatePosition(long time, GeoPoint coord){
		// Logs every call, including those ignored below.
		GameEngine.logWarning("Player "+getText()+" updateCoord ,time="+time+" coord="+coord.toString()+" needUpdate="+(time > lastUpdate));
		ensureTrack();
		// Timestamps equal to or older than lastUpdate are dropped; the time is in milliseconds
		// and is stored in the track in seconds.
		if(time > lastUpdate){
			track.addPoint((int)(time/1000), coord.clone());
			// Follows the device only while tracking is checked and the user is not panning the
			// map.
			if(isTracking() && !GameEngine.getNetworkManager().isPanning())
				GameEngine.getNetworkManager().centerOn(coord, false);
			// lastUpdate must be set before refreshActivity, which measures freshness from it, so
			// a new point makes the marker highlighted.
			lastUpdate = time;
			setCoord(coord);
			refreshActivity();
			refreshMarker();
		}
	}
	
	public void refreshMarker(){
		if(GameEngine.getNetworkManager().isNavigating()){
			// With scale 1.0 and line height 20, the radius is 120, giving a 240 by 240 box
			// centred on the marker.
			int radius = (int)(GameEngine.getNetworkManager().getScale() * GameEngine.lineHeight * 6.0);
			IntPoint pt = getScreenPoint();
			Track route = NavigationEngine.getInstance().guide.track;
			IntRect rc = new IntRect(pt.x - radius, pt.y - radius, radius * 2, radius * 2);
			int tbi = route.bearingAt(rc);
			// Integer.MIN_VALUE means no route bearing lies within the box.
			if(tbi != Integer.MIN_VALUE){
				clearSelection();
				selectIndex(tbi);
				return;
			}
			// While the icon is shown it is hidden and state is left unchanged; state resets to 0
			// only when no icon is shown.
			if(shown){
				hideIcon();
				return;
			}
		} else if(shown){
			hideIcon();
			return;
		}
		resetState();
	}

	public void setIconLevel(int level) {		
		// Levels above 78 become "0", e.g. 80 gives "0" and 5 gives "5".
		String old = String.valueOf(level > 78 ? 0 : level);
		if(iconId.equals(old))
			return;
		iconId = old;
		if(shown)
			setIcon(getIcon());
	}

	public void refreshActivity() {
		long timeout = 10 * 60000;
		// Ten minutes is 600000 ms; this is re-evaluated only when the method is called, not on a
		// timer.
		boolean fresh = System.currentTimeMillis() - lastUpdate < timeout;
		setHighlighted(fresh);
	}
	
	@Override
	public void onComplete(Request r) {
		if((int)r.id == 0) {
			if(r.sent){
				// On success, the second string of the parsed reply is shown in a dialog.
				String data = r.parseResponse().getStringAt(1);
				FileUtil.showDialog(GameEngine.getLocalizedString(52), data, -1);
			} else {
				FileUtil.showError(GameEngine.getLocalizedString(53));
			}
		}
	}

	@Override
	public void destroy() {
		GameEngine.removeListener(this);
		// Closes the track before checking activity, and nulls it so a later ensureTrack would
		// create a new one.
		if(track != null) {
			StorageService sb = GameEngine.getAudioManager();
			sb.closeTrack(trackName);
			if(sb.isActive(trackName))
				sb.deactivate(trackName);
			track = null;
		}
		super.destroy();
	}

	@Override
	public void putValue(String name, String value) {
		if(name.equals("SPF")){
			// Any value other than "1" clears the icon.
			if(value.equals("1"))
				showIcon();
			else
				clearIcon();
		}
	}

	@Override
	public void onEvent(NamedItem c) {
		if(c == commentsButton){
			TrackingManager tm = (TrackingManager)GameEngine.getResourceCache().get(TrackingManager.class);
			FirmwareVersion fv = tm.getTarget(playerId);
			// The panel's icon number is parsed from the target owner's iconId, so it must be
			// numeric text.
			DevicePanel panel = new DevicePanel(fv.major, fv.label, Integer.parseInt(fv.owner.iconId), tm, null);
			GameEngine.registerScene(panel);
		} else if(c == selectButton){
			// Selecting an already selected marker clears the selection.
			if(GameEngine.getNetworkManager().getSelected() == this)
				GameEngine.getNetworkManager().setSelected(null);
			else
				GameEngine.getNetworkManager().setSelected(this);
		} else if(c == refreshButton){
			ensureTrack();
			track.saveTrack(true, false);
		} else if(c == trackButton){
			FollowManager fm = (FollowManager)GameEngine.getResourceCache().get(FollowManager.class);
			// Toggles following: an active follow is stopped, otherwise the map is centred on the
			// marker and the target is looked up by this marker's id.
			if(fm.isActive()){
				fm.setTarget(null);
			} else {
				GameEngine.getNetworkManager().centerOn(getScreenPoint(), false);
				fm.setTarget(fm.findTarget((int)getId()));
			}			
		} else if(c == followButton){
			GameEngine.getStorage().follow(playerId);
		} else if(c == favoriteButton){
			// Toggles track activity; closeMenu reflects the result in the check mark.
			if(GameEngine.getAudioManager().isActive(trackName))
				GameEngine.getAudioManager().deactivate(trackName);
			else
				GameEngine.getAudioManager().activate(trackName);
		}
	}

	/**
	 * Whether the face icon is drawn; highlight changes update the image only while this is true.
	 */
	boolean shown = false;
	public int slot = 0;
	MenuItem selectButton = new MenuItem(GameEngine.getLocalizedString(594));	
	MenuItem commentsButton = new MenuItem(GameEngine.getLocalizedString(52));
	MenuItem favoriteButton = new MenuItem(GameEngine.getLocalizedString(892));
	MenuItem refreshButton = new MenuItem(GameEngine.getLocalizedString(688));
	static MenuItem followButton = new MenuItem(GameEngine.getLocalizedString(1010));
	boolean pending = false;
	MenuItem trackButton = null;
	int minZoom = 0;
	int maxZoom = 0;
	int state = 0;
	long startTime = 0;
	MapEditor track = null;
	String trackName = null;
	/**
	 * Key used to look up both the colour and the grey face images.
	 */
	public String iconId = "0";
	long lastUpdate = 0;
	boolean highlighted3 = false;
	int playerId;

	/** Brings back a marker that was left on the map for a device that is tracked again. */
	public void restore() {
		resetState();
		ensureTrack();
	}

	/** state holds the route index near the marker while navigating, 0 otherwise. */
	void resetState() {
		state = 0;
	}

	void clearSelection() {
		// Set to -1 before refreshMarker stores a route index.
		state = -1;
	}

	void selectIndex(int index) {
		state = index;
	}
}
