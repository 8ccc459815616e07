/*
 * Builds a list form that shows and edits one Anchor: name, category, group, coordinates,
 * altitude, address, phone, comment, attachments and visibility. A static singleton made by the
 * private constructor is reused through show(), which refills it read-only with loadEntry. The
 * public constructors build a fresh screen whose layout setEntry decides from the readOnly,
 * hasFilter and newEntry flags. syncFields(true) copies the entry into the widgets, and
 * syncFields(false) copies the widgets back and stores the last used choices as settings. onEvent
 * runs the menu and button actions. On save it may replace the EventListener based on the filter
 * choice and then passes the entry to its onAdd.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.CodeTable;
import app.chat.GroupData;
import app.editor.MapEditor;
import app.poi.PanelVisitor;
import app.poi.SceneItem;
import app.poi.Widget;
import app.json.JsonItem;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.AttachmentListView;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.Pair;
import app.waypoint.Waypoint;
import ui.dialog.IdentifiedItemList;
import ui.dialog.ProgressDialog;
import ui.dialog.SelectionListener2;

import java.util.Vector;

/**
 * As PanelVisitor it receives positions from the map widget opened by showOnMap, and it is
 * registered as its own item listener so button and menu events reach onEvent.
 */
public class WaypointScreen extends ItemListView implements PanelVisitor, RefreshListener {
	TextField headerField;
	TextField nameField;
	TextField longitudeField;
	TextField latitudeField;
	TextField altitudeField;
	TextField tagField;
	TextField addressField;
	TextField phoneField;
	TextField typeField;

	ChoiceBox categoryChoice;
	ChoiceBox groupChoice;
	ChoiceBox filterChoice;
	ChoiceBox visibilityChoice;
	ChoiceBox statusChoice;

	AttachmentListView pointList;
	ButtonRow pointStore;
	TextButton saveAction;
	MenuItem deleteAction;
	MenuItem upAction;
	MenuItem downAction;
	EventListener handler;
	/**
	 * Set by setEntry when the entry is a Waypoint. The save handlers for filter values -2 and -3
	 * create it if it is still null and overwrite it with copyFrom on every save.
	 */
	Waypoint sharedEntry;
	/**
	 * The map widget opened by showOnMap. refresh removes it, and events from it re-register this
	 * screen.
	 */
	Widget liveTrack;
	/**
	 * Marks a record that is not stored yet. On save the entry gets dirty = 1 and its group is
	 * saved as OADG.
	 */
	boolean newEntry;
	public boolean readOnly;
	/**
	 * Read and written by syncFields, visit and onEvent, so it must be set before any of them
	 * runs.
	 */
	Anchor entry;
	IdentifiedItemList mapLayer;
	/**
	 * Group names listed in groupChoice. The filter listener replaces this vector when the filter
	 * selection changes.
	 */
	Vector itemNames;
	/**
	 * Pairs from CodeTable: first is the value used by selectByValue and getSelectedValue, and
	 * second is the label shown.
	 */
	Pair[] categories;
	/**
	 * When true, setEntry shows filterChoice and saving picks a new handler from the filter's
	 * value.
	 */
	boolean hasFilter;
	/**
	 * Shared screen created by the static initializer and reused by every show() call.
	 */
	static WaypointScreen instance;

	/**
	 * Used only for the singleton. The category, visibility and status choices are filled here
	 * once, because loadEntry relies on them and never adds items to them.
	 */
	private WaypointScreen() {
		super(GameEngine.getLocalizedString(736), null);
		this.headerField = new TextField(GameEngine.getLocalizedString(730), "", 20, 8);
		this.nameField = new TextField(GameEngine.getLocalizedString(27), "", 20, 8);
		this.longitudeField = new TextField(GameEngine.getLocalizedString(514), "", 20, 16);
		this.latitudeField = new TextField(GameEngine.getLocalizedString(515), "", 20, 16);
		this.altitudeField = new TextField(GameEngine.getLocalizedString(731), "0", 20, 16);
		this.tagField = new TextField(GameEngine.getLocalizedString(474), "", 100, 8);
		this.addressField = new TextField(GameEngine.getLocalizedString(28), "", 40, 8);
		this.phoneField = new TextField(GameEngine.getLocalizedString(205), "", 20, 8);
		this.typeField = new TextField(GameEngine.getLocalizedString(1177), "", 20, 8);
		this.categoryChoice = new ChoiceBox(GameEngine.getLocalizedString(473), 1);
		this.groupChoice = new ChoiceBox(GameEngine.getLocalizedString(11), 1);
		this.filterChoice = new ChoiceBox(GameEngine.getLocalizedString(732), 1);
		this.visibilityChoice = new ChoiceBox(GameEngine.getLocalizedString(733), 1);
		this.statusChoice = new ChoiceBox(GameEngine.getLocalizedString(611), 1);
		this.pointList = new AttachmentListView(GameEngine.getLocalizedString(734), "", "", 0);
		this.pointStore = new ButtonRow();
		this.saveAction = new TextButton(GameEngine.getLocalizedString(262), false);
		this.deleteAction = new MenuItem(GameEngine.getLocalizedString(735));
		this.upAction = new MenuItem(GameEngine.getLocalizedString(7));
		this.downAction = new MenuItem(GameEngine.getLocalizedString(5));
		this.handler = null;
		this.sharedEntry = null;
		this.liveTrack = null;
		this.itemNames = null;
		this.mapLayer = null;
		this.newEntry = false;
		this.readOnly = false;
		this.hasFilter = false;
		this.categories = CodeTable.getEntries();

		for (int i = 0; i < this.categories.length; ++i) {
			// The label goes in the list, and the pair's first member is kept as the item's value.
			this.categoryChoice.addItemWithValue((String) this.categories[i].second, null, this.categories[i].first);
		}

		this.visibilityChoice.addItem(GameEngine.getLocalizedString(422), null);
		this.visibilityChoice.addItem(GameEngine.getLocalizedString(423), null);
		this.statusChoice.addItem(GameEngine.getLocalizedString(422), null);
		this.statusChoice.addItem(GameEngine.getLocalizedString(423), null);
	}

	public WaypointScreen(EventListener handler, Waypoint entry, Vector changeHandler, Dismissable dismissable, boolean newEntry, boolean readOnly, boolean showFilter) {
		// The cast picks the Anchor overload; without it the call would resolve back to this same
		// constructor.
		this(handler, (Anchor) entry, changeHandler, dismissable, newEntry, readOnly, showFilter);
	}

	/**
	 * Fills groupChoice from the passed vector, then lets setEntry lay out the list. The flags are
	 * assigned before setEntry runs because setEntry reads them.
	 */
	public WaypointScreen(EventListener handler, Anchor entry, Vector changeHandler, Dismissable dismissable, boolean newEntry, boolean readOnly, boolean showFilter) {
		super(GameEngine.getLocalizedString(736), dismissable);
		this.headerField = new TextField(GameEngine.getLocalizedString(730), "", 20, 8);
		this.nameField = new TextField(GameEngine.getLocalizedString(27), "", 20, 8);
		this.longitudeField = new TextField(GameEngine.getLocalizedString(514), "", 20, 16);
		this.latitudeField = new TextField(GameEngine.getLocalizedString(515), "", 20, 16);
		this.altitudeField = new TextField(GameEngine.getLocalizedString(731), "0", 20, 16);
		this.tagField = new TextField(GameEngine.getLocalizedString(474), "", 100, 8);
		this.addressField = new TextField(GameEngine.getLocalizedString(28), "", 40, 8);
		this.phoneField = new TextField(GameEngine.getLocalizedString(205), "", 20, 8);
		this.typeField = new TextField(GameEngine.getLocalizedString(1177), "", 20, 8);
		this.categoryChoice = new ChoiceBox(GameEngine.getLocalizedString(473), 1);
		this.groupChoice = new ChoiceBox(GameEngine.getLocalizedString(11), 1);
		this.filterChoice = new ChoiceBox(GameEngine.getLocalizedString(732), 1);
		this.visibilityChoice = new ChoiceBox(GameEngine.getLocalizedString(733), 1);
		this.statusChoice = new ChoiceBox(GameEngine.getLocalizedString(611), 1);
		this.pointList = new AttachmentListView(GameEngine.getLocalizedString(734), "", "", 0);
		this.pointStore = new ButtonRow();
		this.saveAction = new TextButton(GameEngine.getLocalizedString(262), false);
		this.deleteAction = new MenuItem(GameEngine.getLocalizedString(735));
		this.upAction = new MenuItem(GameEngine.getLocalizedString(7));
		this.downAction = new MenuItem(GameEngine.getLocalizedString(5));
		this.sharedEntry = null;
		this.liveTrack = null;
		// the group names the caller passes (ShareTree's groupNames, index 0 the ungrouped label)
		this.itemNames = changeHandler;
		this.categories = null;
		this.mapLayer = null;
		this.readOnly = readOnly;
		this.handler = handler;
		this.hasFilter = showFilter;
		this.newEntry = newEntry;
		// The null check sits in the loop condition, so a null vector leaves groupChoice empty,
		// and setEntry then leaves it out of the list.
		for (int j = 0; this.itemNames != null && j < this.itemNames.size(); ++j) {
			this.groupChoice.addItem((String) this.itemNames.elementAt(j), null);
		}
		this.setEntry(entry);
		this.setListener(this);
	}

	/**
	 * Reloads the shared screen read-only for the given entry and registers it as a scene only
	 * when hasParent() is false.
	 */
	public static WaypointScreen show(Anchor entry) {
		instance.autoDestroy = false;
		instance.loadEntry(entry);
		if (!instance.hasParent()) {
			GameEngine.registerScene(instance);
		}

		return instance;
	}

	@Override
	public void visit(Widget widget) {
		// The widget's point becomes the entry's location directly. Only the clone is converted,
		// so the stored point keeps its own form.
		this.entry.location = widget.getItem();
		GeoPoint temp = this.entry.location.clone();
		temp.convertTo((byte) 1);
		// The converted coordinates are integers in units of 1/100000, so y = 4712345 is shown as
		// 47.12345.
		this.latitudeField.applyText(String.valueOf((double) temp.y / 100000.0D));
		this.longitudeField.applyText(String.valueOf((double) temp.x / 100000.0D));
	}

	@Override
	public void applyDocks() {
		// Focus is set before the base layout pass.
		this.setFocusTo(this.categoryChoice);
		super.applyDocks();
	}

	/**
	 * Adds the menu item that, in onEvent, asks for confirmation and then calls handler.onRemove.
	 * Returns this so calls can be chained.
	 */
	public WaypointScreen attachUpdateTarget() {
		this.addOption(this.upAction);
		return this;
	}

	/**
	 * Adds the menu item that, in onEvent, opens a new editable WaypointScreen for the same entry.
	 * Returns this for chaining.
	 */
	public WaypointScreen attachRemoveTarget() {
		this.addOption(this.downAction);
		return this;
	}

	public void showOnMap() {
		GameEngine.getNetworkManager().centerOn(this.entry.location);
		// An existing widget for this anchorId is reused, and one is created only when none is
		// found.
		this.liveTrack = GameEngine.getNetworkManager().findWidget(this.entry.anchorId, Widget.instanceCount);
		if (this.liveTrack == null) {
			this.liveTrack = GameEngine.getNetworkManager().createWidget(this.entry.anchorId, GameEngine.getLocalizedString(740), this.entry.location, true, true);
		}

		// As visitor and listener, the widget feeds later position changes to visit() and its
		// events to onEvent.
		this.liveTrack.setVisitor(this);
		this.liveTrack.setListener(this);
		this.liveTrack.setSelected(true);
		GameEngine.registerUiManager();
	}

	/**
	 * Rebuilds the list from scratch for read-only display. handler is cleared because this layout
	 * adds no save button.
	 */
	void loadEntry(Anchor entry) {
		this.clearItems();
		// Because readOnly is forced to true here, the nameField branch below is never taken in
		// this path.
		this.readOnly = true;
		this.entry = entry;
		this.handler = null;
		this.hasFilter = false;
		if (entry.name != null && !entry.name.equals("")) {
			this.showTitle(this.entry.catalog + "-" + this.entry.name);
		} else {
			this.showTitle(GameEngine.getLocalizedString(739));
		}

		this.latitudeField.setNonFocusable(true);
		this.longitudeField.setNonFocusable(true);
		this.altitudeField.setNonFocusable(true);
		this.nameField.setNonFocusable(true);
		this.tagField.setNonFocusable(true);
		this.addressField.setNonFocusable(true);
		this.phoneField.setNonFocusable(true);
		this.categoryChoice.setReadOnly(true);
		this.groupChoice.setReadOnly(true);
		this.headerField.setNonFocusable(true);
		this.pointList.clear();
		this.pointList.setEditable(true);
		this.visibilityChoice.setReadOnly(true);
		this.typeField.setNonFocusable(true);
		this.tagField.setSingleLine(true);
		this.statusChoice.setReadOnly(true);
		// This must run before the emptiness checks below, since they read the address, phone and
		// comment texts it fills in.
		this.syncFields(true);
		this.addItem(this.headerField);
		this.addItem(this.typeField);
		if (this.groupChoice.getItemCount() > 0) {
			this.addItem(this.groupChoice);
		}

		int creatorId = this.entry.creatorId;
		// Visibility is shown only to the entry's creator, or when the creator id is 0.
		if (creatorId == GameEngine.settings.userId || creatorId == 0) {
			this.addItem(this.visibilityChoice);
		}

		if (!this.readOnly) {
			this.addItem(this.nameField);
		}

		if (!this.addressField.getText().equals("")) {
			this.addItem(this.addressField);
		}

		if (!this.phoneField.getText().equals("")) {
			this.addItem(this.phoneField);
		}

		// Coordinates appear only when the DAPD setting is 1. Altitude appears only when it is
		// non-zero.
		if (GameEngine.getIntSetting("DAPD", 0) == 1) {
			this.addItem(this.latitudeField);
			this.addItem(this.longitudeField);
		}

		if (this.entry.alt != 0) {
			this.addItem(this.altitudeField);
		}

		this.addItem(this.statusChoice);
		if (!this.tagField.getText().equals("")) {
			this.addItem(this.tagField);
		}

		this.addItem(this.pointList);
		this.onHide();
	}


	/**
	 * Lays out the list for a screen built by a public constructor. It reads readOnly, hasFilter
	 * and newEntry, which the constructor sets first.
	 */
	public void setEntry(Anchor entry) {
		if (entry instanceof Waypoint) {
			this.sharedEntry = (Waypoint) entry;
		}

		this.entry = entry;
		int j;
		if (this.hasFilter) {
			this.addItem(this.filterChoice);
			this.filterChoice.setListener(new SelectionListener2() {
				@Override
				public void onClosed(int index) {
				}

				@Override
				public boolean onConfirmed(int index, int id, Object tag) {
					// Every filter item carries an Integer value. -1 lists the AnchorManager
					// groups, a positive value lists that EventAnchorManager's categories, and 0,
					// -2 and -3 empty groupChoice.
					int value = ((Integer) tag).intValue();
					if (value == -1) {
						WaypointScreen.this.itemNames = AnchorManager.getInstance().getGroups();
					} else if (value > 0) {
						WaypointScreen.this.itemNames = EventAnchorManager.forId(value).getCategories();
					} else {
						WaypointScreen.this.itemNames = new Vector();
					}

					WaypointScreen.this.groupChoice.clearItems();

					for (int j = 0; j < WaypointScreen.this.itemNames.size(); ++j) {
						WaypointScreen.this.groupChoice.addItem((String) WaypointScreen.this.itemNames.elementAt(j), null);
					}

					return true;
				}
			}, 0);
			// Last filter value saved by onEvent, with -2 when nothing has been saved yet.
			j = GameEngine.getIntSetting("ASDS", -2);
			this.filterChoice.addItemWithValue(GameEngine.getLocalizedString(737), null, -1);
			// Value -2 is offered only when the audio manager reports it is available.
			if (GameEngine.getAudioManager().isAvailable()) {
				this.filterChoice.addItemWithValue(GameEngine.getLocalizedString(738), null, -2);
			}

			SceneItem activeItem = GameEngine.getNetworkManager().getActiveItem();
			// Value -3 is offered only while the active scene item is a MapEditor that is editing,
			// and its label carries that item's name.
			if (activeItem instanceof MapEditor && ((MapEditor) activeItem).isEditing()) {
				this.filterChoice.addItemWithValue(GameEngine.getLocalizedString(776) + ":" + activeItem.getName(), null, -3);
			}

			Vector groups = GameEngine.getSessionManager().getGroups();
			for (int i = 0; i < groups.size(); ++i) {
				GroupData group = (GroupData) groups.get(i);
				// A group is offered when isNotAdmin() is true or its endTime date is still in the
				// future. The label prefix shows which of the two cases applies.
				if (group.isNotAdmin() || DateUtil.isInFuture(group.endTime, true)) {
					this.filterChoice.addItemWithValue(group.isNotAdmin() ? GameEngine.getLocalizedString(197) + ":" + group.groupName : GameEngine.getLocalizedString(196) + ":" + group.groupName, null, group.groupId);
				}
			}

			// Preselects the last used target by value.
			this.filterChoice.selectByValue(j);
		}

		// Entries with gpsCoord set keep their coordinates locked, even in editable mode.
		if (this.entry.gpsCoord) {
			this.latitudeField.setNonFocusable(true);
			this.longitudeField.setNonFocusable(true);
		}

		if (this.readOnly) {
			this.addItem(this.headerField);
			if (entry.name != null && !entry.name.equals("")) {
				this.showTitle(this.entry.catalog + "-" + this.entry.name);
			} else {
				this.showTitle(GameEngine.getLocalizedString(739));
			}

			this.latitudeField.setNonFocusable(true);
			this.longitudeField.setNonFocusable(true);
			this.nameField.setNonFocusable(true);
			this.tagField.setNonFocusable(true);
			this.addressField.setNonFocusable(true);
			this.phoneField.setNonFocusable(true);
			this.categoryChoice.setReadOnly(true);
			this.groupChoice.setReadOnly(true);
			this.headerField.setNonFocusable(true);
			this.pointList.setEditable(true);
		}

		// Header and altitude are never editable on this path.
		this.headerField.setNonFocusable(true);
		this.altitudeField.setNonFocusable(true);
		this.categories = CodeTable.getEntries();

		for (j = 0; j < this.categories.length; ++j) {
			this.categoryChoice.addItemWithValue((String) this.categories[j].second, null, this.categories[j].first);
		}

		this.categoryChoice.setListener(new SelectionListener2() {
			@Override
			public void onClosed(int index) {
			}

			@Override
			public boolean onConfirmed(int index, int id, Object tag) {
				WaypointScreen.this.categoryChoice.getItemText(id);
				String dialogText = WaypointScreen.this.nameField.getText();
				if (dialogText == null || dialogText.equals("")) {
					return true;
				}

				for (id = 0; id < WaypointScreen.this.categories.length; ++id) {
					if (dialogText.equals(WaypointScreen.this.categories[id].second)) {
						return true;
					}
				}

				return true;
			}
		}, 0);
		this.tagField.setSingleLine(true);
		// An empty groupChoice, such as one built from a null vector, is left out.
		if (this.groupChoice.getItemCount() > 0) {
			this.addItem(this.groupChoice);
		}

		// Fills the widgets before the text checks below decide which fields to show.
		this.syncFields(true);
		if (!this.readOnly) {
			this.addItem(this.categoryChoice);
		}

		this.visibilityChoice.addItem(GameEngine.getLocalizedString(422), null);
		this.visibilityChoice.addItem(GameEngine.getLocalizedString(423), null);
		int creatorId = this.entry.creatorId;
		// Only the creator, or an entry with creator 0, can change visibility, and only on an
		// editable screen. The choice is locked unless the entry has gpsCoord set or DAAS is not
		// 0.
		if ((creatorId == GameEngine.settings.userId || creatorId == 0) && !this.readOnly) {
			if (!this.entry.gpsCoord && GameEngine.getIntSetting("DAAS", 0) == 0) {
				this.visibilityChoice.setReadOnly(true);
			}

			// Index 1 means shared, matching how syncFields(false) reads it back.
			this.visibilityChoice.setSelection(entry.shared ? 1 : 0);
			this.addItem(this.visibilityChoice);
		}

		if (!this.readOnly) {
			this.addItem(this.nameField);
		}

		if (!this.addressField.getText().equals("")) {
			this.addItem(this.addressField);
		}

		if (!this.phoneField.getText().equals("")) {
			this.addItem(this.phoneField);
		}

		// With DAPD set to 1, the coordinates and altitude are listed, all three together.
		if (GameEngine.getIntSetting("DAPD", 0) == 1) {
			this.addItem(this.latitudeField);
			this.addItem(this.longitudeField);
			this.addItem(this.altitudeField);
		}

		if (!this.tagField.getText().equals("")) {
			this.addItem(this.tagField);
		}

		this.addItem(this.pointList);
		if (this.readOnly) {
			// Read-only screens show the creator id in typeField.
			this.typeField.applyText(String.valueOf(this.entry.creatorId));
			this.typeField.setNonFocusable(true);
			this.addItem(this.typeField);
		}

		// Only editable screens get the save button, so saveAction events come only from them.
		if (!this.readOnly) {
			this.addIndexedItem(GameEngine.lineHeight * 2);
			this.addItem(this.saveAction);
		}

	}

	/**
	 * With true, copies the entry into the widgets; with false, copies the widgets back into the
	 * entry and stores the last used choices as settings.
	 */
	void syncFields(boolean sync) {
		if (sync) {
			// Category lookup goes by catalogId first, then by the catalog text, and falls back to
			// the stored defaults when both are missing.
			if (this.entry.catalogId > 0) {
				this.categoryChoice.selectByValue(this.entry.catalogId);
			} else if (this.entry.catalog != null && !this.entry.catalog.equals("")) {
				this.categoryChoice.selectByText(this.entry.catalog);
			} else {
				// When the entry has no category, the last used index (OADC) is preselected. A new
				// entry (id 0, not stored yet; the list's edit also passes newEntry) also takes the
				// last group (OADG), and a GPS entry takes the last shared flag (OADS).
				this.categoryChoice.setSelection(GameEngine.getIntSetting("OADC", 0));
				if (this.newEntry && this.entry.anchorId == 0) {
					this.entry.group = GameEngine.getStringSetting("OADG", "");
				}

				if (this.entry.gpsCoord) {
					this.entry.shared = GameEngine.getIntSetting("OADS", this.entry.shared ? 1 : 0) == 1;
				}
			}

			this.nameField.applyText(this.entry.name);
			this.typeField.applyText(String.valueOf(this.entry.creatorId));
			this.addressField.applyText(this.entry.addr);
			this.phoneField.applyText(this.entry.tel);
			this.tagField.applyText(this.entry.comm);
			JsonItem media = this.entry.buildMedia();
			// On read-only screens a non-empty comment is put at index 0 of the media array as a
			// type 0 text item, so it is listed before the attachments.
			if (this.readOnly && this.entry.comm != null && !this.entry.comm.equals("")) {
				JsonItem tag = JsonItem.createArray();
				tag.putLong("type", (long) 0);
				tag.putString("text", this.entry.comm);
				media.insertAt(tag, 0);
			}

			this.pointList.loadJson(media);
			this.groupChoice.selectByText(this.entry.group);
			// A read-only entry with no group drops the group row.
			if (this.readOnly && this.entry.group.equals("")) {
				this.removeItemView(this.groupChoice);
			}

			GeoPoint point = this.entry.location.clone();
			point.convertTo((byte) 1);
			this.latitudeField.applyText(String.valueOf((double) point.y / 100000.0D));
			this.longitudeField.applyText(String.valueOf((double) point.x / 100000.0D));
			// Read-only screens append " m" to the altitude.
			this.altitudeField.applyText(String.valueOf(this.entry.alt) + (this.readOnly ? " m" : ""));
			this.statusChoice.setSelection(this.entry.gpsCoord ? 1 : 0);
			int lt = this.entry.createTime;
			if (lt != 0) {
				// createTime is in seconds, so it is multiplied by 1000 to get milliseconds: 1
				// becomes 1000.
				this.headerField.applyText(DateUtil.formatDateTime((long) lt * 1000L, true, true, true, false));
			} else {
				this.headerField.applyText(GameEngine.getLocalizedString(375));
			}

			this.visibilityChoice.setSelection(this.entry.shared ? 1 : 0);
		} else {
			this.entry.name = this.nameField.getText();
			this.entry.catalog = this.categoryChoice.getSelectedText();
			// An empty name falls back to the category label.
			if (this.entry.name.equals("")) {
				this.entry.name = this.entry.catalog;
			}

			// The selected item's value is the Integer taken from the CodeTable pair.
			this.entry.catalogId = ((Integer) this.categoryChoice.getSelectedValue()).intValue();
			this.entry.addr = this.addressField.getText();
			this.entry.tel = this.phoneField.getText();
			this.entry.comm = this.tagField.getText();
			// Recordings are finished before the photo and voice ids are read, so any recording
			// still running is included.
			this.pointList.finishAllRecordings();
			this.entry.photos = this.pointList.getPhotoIds();
			this.entry.voices = this.pointList.getVoiceIds();
			// Index 0 is stored as an empty group.
			this.entry.group = this.groupChoice.getSelectedIndex() == 0 ? "" : this.groupChoice.getSelectedText();
			// The fields must hold numbers, since parseDouble throws NumberFormatException
			// otherwise. 47.12345 becomes 4712345, and the int cast truncates any further digits
			// toward zero.
			this.entry.location.y = (int) (Double.parseDouble(this.latitudeField.getText()) * 100000.0D);
			this.entry.location.x = (int) (Double.parseDouble(this.longitudeField.getText()) * 100000.0D);
			this.entry.location.coordState = 1;
			this.entry.alt = (int) Double.parseDouble(this.altitudeField.getText());
			this.entry.shared = this.visibilityChoice.getSelectedIndex() == 1;
			this.entry.feed = this.pointList.toJson().toString();
			// Saves the category index that syncFields(true) preselects the next time it finds no
			// category.
			GameEngine.applySetting("OADC", this.categoryChoice.getSelectedIndex());
			if (this.newEntry) {
				GameEngine.saveStringSetting("OADG", this.entry.group);
			}

			if (this.entry.gpsCoord) {
				GameEngine.applySetting("OADS", this.entry.shared ? 1 : 0);
			}
		}

	}

	@Override
	public void refresh() {
		// The map widget opened by showOnMap is removed before the base refresh.
		if (this.liveTrack != null) {
			GameEngine.getNetworkManager().removeWidget(this.liveTrack);
		}

		super.refresh();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onEvent(NamedItem source) {
		int visId;
		if (source == this.saveAction) {
			// The entry takes the form's values before any handler sees it.
			this.syncFields(false);
			if (this.newEntry) {
				this.entry.dirty = 1;
			}

			if (this.hasFilter) {
				// The chosen value is saved as ASDS so setEntry preselects it next time.
				visId = ((Integer) this.filterChoice.getSelectedValue()).intValue();
				GameEngine.applySetting("ASDS", visId);
				// Each branch replaces the constructor's handler. Without a filter, the
				// constructor's handler receives the entry.
				if (visId == -1) {
					this.handler = new EventListener() {
						@Override
						public void onAdd(Anchor entity) {
							AnchorManager.getInstance().store(entity, null);
							AnchorManager.getInstance().addAnchor(entity, false);
						}

						@Override
						public void onRemove(Anchor entity) {
						}
					};
				} else if (visId == -2) {
					this.handler = new EventListener() {
						@Override
						public void onAdd(Anchor entity) {
							if (WaypointScreen.this.sharedEntry == null) {
								WaypointScreen.this.sharedEntry = new Waypoint();
							}

							// The same sharedEntry object is reused across saves and overwritten
							// each time.
							WaypointScreen.this.sharedEntry.copyFrom(entity);
							GameEngine.getAudioManager().storeWaypoint(WaypointScreen.this.sharedEntry);
						}

						@Override
						public void onRemove(Anchor entity) {
						}
					};
				} else if (visId == -3) {
					this.handler = new EventListener() {
						@Override
						public void onAdd(Anchor entity) {
							if (WaypointScreen.this.sharedEntry == null) {
								WaypointScreen.this.sharedEntry = new Waypoint();
							}

							WaypointScreen.this.sharedEntry.copyFrom(entity);
							SceneItem activeItem = GameEngine.getNetworkManager().getActiveItem();
							// The editor is checked again at save time, so nothing is added if it
							// stopped editing after the screen opened.
							if (activeItem instanceof MapEditor && ((MapEditor) activeItem).isEditing()) {
								((MapEditor) activeItem).addWaypoint(WaypointScreen.this.sharedEntry);
							}

						}

						@Override
						public void onRemove(Anchor entity) {
						}
					};
				} else {
					this.handler = new EventListener() {
						@Override
						public void onAdd(Anchor entity) {
							// visId is a positive group id here, and the entry is stored in that
							// group's manager.
							EventAnchorManager.forId(visId).store(entity, null);
							EventAnchorManager.forId(visId).createViewOptionally(entity, false);
						}

						@Override
						public void onRemove(Anchor entity) {
						}
					};
				}
			}

			this.handler.onAdd(this.entry);
		} else if (source == this.upAction) {
			// Only a dialog result of 1 goes on. Any other result returns without dismissing the
			// screen.
			if (ProgressDialog.showTimedDialog(null, GameEngine.inputState.getScreenTitle(), GameEngine.getLocalizedString(1550), 0, -1) != 1) {
				return;
			}

			this.handler.onRemove(this.entry);
		} else if (source == this.downAction) {
			// Opens an editable screen with newEntry true and no filter, reusing the same handler,
			// entry and group names.
			GameEngine.registerScene(new WaypointScreen(this.handler, this.entry, this.itemNames, (Dismissable) null, true, false, false));
		} else {
			if (source == this.deleteAction) {
				// Copies the form into the entry before checking the shared flag. Both outcomes
				// return without dismissing.
				this.syncFields(false);
				if (!this.entry.shared) {
					this.showOnMap();
					return;
				}

				FileUtil.showMessage(GameEngine.getLocalizedString(1552));
				return;
			}

			if (source == this.liveTrack) {
				// Events from the map widget bring this screen back and keep it open.
				GameEngine.registerScene(this);
				return;
			}

			super.onEvent(source);
		}

		// Reached after a save, a confirmed onRemove, the new-screen action, and any event passed
		// to the base class.
		this.dismiss();
	}

	static {
		// Built when the class loads, so show() always has an instance to reuse.
		instance = new WaypointScreen();
	}
}
