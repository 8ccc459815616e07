/*
 * Shows the fields of one track point as an editable list of rows and writes edits back into that
 * point. A bind method loads the point from a Track and calls refreshRows, which tags each row
 * with a KIND_* Integer or with a user-property JsonItem. Menu buttons open input dialogs whose
 * callback id packs the row index, and onConfirm parses the answer into currentPoint. Saving
 * builds an Anchor and sends it with request id 0; onComplete then publishes it with id 1. A bind
 * method must run before any event, because track and currentPoint start out null.
 */
package app.track3;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.anchor.ShareTree;
import app.catalog.CodeTable;
import app.chart.RouteLayer;
import app.core.EventHandler;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.Track;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.Pair;
import app.util.Waypoint;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;

// Singleton: one shared instance, obtained through getInstance().
public class TrackInfoDialog extends OptionDialog implements Listener, ConfirmListener, ResponseListener {
	/**
	 * Created lazily by getInstance and reused, so every bind method resets the state of the
	 * previous binding.
	 */
	static volatile TrackInfoDialog instance;
	/**
	 * Row payloads use these same Integer objects, so the reference comparisons in onConfirm
	 * match; small values are also shared by Integer autoboxing. Rows that cannot be edited carry
	 * -1 instead.
	 */
	final Integer
	KIND_HEADER = 0,
	KIND_ALTITUDE = 1,
	KIND_TIME = 2,
	KIND_SPEED = 3,
	KIND_LATITUDE = 4,
	KIND_LONGITUDE = 5,
	KIND_GROUP = 7,
	KIND_NOTE = 8;

	boolean[] visibleFlags = new boolean[9];

	/**
	 * The forward button edits the selected row and the back button renames a user property's key.
	 * The rest add, delete and save, and the two arrow items step between points.
	 */
	MenuItem forwardButton = new MenuItem(GameEngine.getLocalizedString(371)),
	backButton = new MenuItem(GameEngine.getLocalizedString(372)),
	addButton = new MenuItem(GameEngine.getLocalizedString(373)),
	deleteButton = new MenuItem(GameEngine.getLocalizedString(7)),
	saveButton = new MenuItem(GameEngine.getLocalizedString(374)),
	nextButton = new MenuItem(" >> "),
	previousButton = new MenuItem(" << ");

	/**
	 * Set by the save button and read again by both onComplete stages.
	 */
	Anchor pendingRecord = null;

	/**
	 * The point being shown; every edit writes straight into this object.
	 */
	Waypoint currentPoint = null;

	/**
	 * Null when bound through bindTrack, so the step methods then update no session.
	 */
	RouteLayer hostSession = null;
	/**
	 * -1 means the arrow items step through points. 0 and 1 make them move the session's start or
	 * end marker instead.
	 */
	int navigationMode = -1;
	Track track = null;
	/**
	 * A negative index hides the header row and the arrow items and shows the note row.
	 */
	int pointIndex = 0;
	/**
	 * True when the point came from track.getEntry; only then are edit buttons offered and lat/lon
	 * shown as plain decimals.
	 */
	boolean isTrackSet = false;
	// per-binding flags, cleared by each bind method
	boolean filterActive;
	boolean selectionActive;

	/**
	 * Cleared by each bind method, so a caller must set it after binding.
	 */
	EventHandler closeListener = null;
	/**
	 * Each Pair holds an Integer id as first and a String name as second, as the casts in onEvent
	 * show.
	 */
	Pair[] units = CodeTable.getEntries();
	
	/**
	 * The empty title and setShowAll(false) are the same for every binding; the rows come later
	 * from refreshRows.
	 */
	private TrackInfoDialog() {
		super("");
		this.setShowAll(false);
	}

	public static TrackInfoDialog getInstance(){
		if(instance == null){
			instance = new TrackInfoDialog();
		}
		return instance;
	}

	public static String formatSource(int deviceId) {
		if (deviceId == 1) {
			return GameEngine.getLocalizedString(1129);
		}
		if (deviceId == 2) {
			return GameEngine.getLocalizedString(377);
		}
		String label = "";
		switch(deviceId >> 24) {
		case 2:
			label += GameEngine.getLocalizedString(378);
			break;
		case 3: 
			label += GameEngine.getLocalizedString(379);
			break;
		case 4: 
			label += GameEngine.getLocalizedString(380);
			break;
		case 5: 
			label += GameEngine.getLocalizedString(381);
			break;
		default: 
			return "";
		}
		label = label + "(" + ((deviceId >> 8) & 255) + "." + (deviceId & 255) + ")";
		return label;
	}

	// ── ConfirmListener: generic text-input dialog ────────────────────────────
	//
	// The row index is carried in the low 24 bits of the callback id; a high byte of
	// 255 marks renaming a user property's key. Otherwise the row's payload tells which
	// property is edited (a KIND_* code or a user key/value entry). The input is parsed
	// accordingly, written back into currentPoint, and the row text is updated in place.
	@Override
	public boolean onConfirm(int id, String text, Object param) {
		// A null answer returns true without changing anything.
		if (text == null)
			return true;
		text = text.trim();

		// Example: forward on row 3 of a latitude row sends 0x04000003, giving index 3 and high
		// byte 4. The unsigned shift matters, because a signed shift of 0xFF000000 would give -1.
		int nodeIndex = id & 16777215;
		boolean isUserProperty = (id >>> 24) == 255;

		String newLabel;

		if (isUserProperty) {
			JsonItem entry = (JsonItem) this.getVisibleNode(nodeIndex).userData;
			entry.findItem("key").setString(text);
			newLabel = entry.getStringByKey("key") + ":" + entry.getStringByKey("value");
		} else {
			TreeNode node = this.getVisibleNode(nodeIndex);
			Object payload = node.userData;

			if (payload instanceof Integer) {
				if(payload == KIND_NOTE) {
					this.setTextAt(nodeIndex, GameEngine.getLocalizedString(382) + "："+text);
					currentPoint.name = text;
					return true;
				}

				// A parse failure drops out of the try, shows a message, and reaches the final
				// return true, leaving the value unchanged.
				if (payload == KIND_ALTITUDE) {
					try {
						Integer distanceMeters = Integer.parseInt(text.trim());
						currentPoint.elevationRaw = distanceMeters;
						node.setLabel(GameEngine.getLocalizedString(1182) + ":" + (currentPoint.elevationRaw == 0 ? GameEngine.getLocalizedString(375) : currentPoint.elevationRaw + "m"));
						return true;
					} catch (Exception exception) {
					}
					FileUtil.showMessage(GameEngine.getLocalizedString(385));
				} else if (payload != KIND_TIME) {
					if (payload == KIND_LATITUDE) {
						try {
							double parsedValue = Double.parseDouble(text.trim());
							// The clone is moved to coordinate state 1 so the typed degrees can be
							// stored: 31.5 becomes y = 3150000, with the cast cutting off any
							// further decimals. It is then converted back, and only y is copied,
							// so currentPoint keeps its own x.
							GeoPoint clone = currentPoint.clone();
							clone.convertTo((byte)1);
							clone.y = (int)(parsedValue * 100000.0D);
							clone.convertTo(currentPoint.coordState);
							currentPoint.y = clone.y;
							node.setLabel(GameEngine.getLocalizedString(515) + ":" + text);
							return true;
						} catch (Exception exception) {
						}
						FileUtil.showMessage(GameEngine.getLocalizedString(1225));
					} else if (payload == KIND_LONGITUDE) {
						try {
							double parsedValue = Double.parseDouble(text.trim());
							GeoPoint clone = currentPoint.clone();
							clone.convertTo((byte)1);
							clone.x = (int)(parsedValue * 100000.0D);
							clone.convertTo(currentPoint.coordState);
							currentPoint.x = clone.x;
							node.setLabel(GameEngine.getLocalizedString(514) + ":" + text);
							return true;
						} catch (Exception exception) {
						}
						FileUtil.showMessage(GameEngine.getLocalizedString(1226));
					}
				} else {
					// Bad text keeps the old time. The stored value is multiplied by 1000 when
					// formatted.
					if (!DateUtil.isValidDate(text, "Y-m-d H:i:s")) {
						FileUtil.showMessage(GameEngine.getLocalizedString(385));
						return true;
					}

					currentPoint.time = (int)DateUtil.parseDate(text, "Y-m-d H:i:s");
					node.setLabel(GameEngine.getLocalizedString(995) + ":" + (currentPoint.time == 0 ? GameEngine.getLocalizedString(375) : DateUtil.formatDateTime((long)currentPoint.time * 1000L, true, true, true, true)));
					return true;
				}
				return true;
			}

			// Any payload that is not an Integer is taken to be a user property, and this edits
			// its value.
			JsonItem entry = (JsonItem) payload;
			entry.findItem("value").setString(text);
			newLabel = entry.getStringByKey("key") + ":" + text;
		}

		// Both user-property paths relabel the row as key:value.
		this.setTextAt(nodeIndex, newLabel);
		return true;
	}

	/**
	 * The request id tells the stage apart. With id 0 (addAnchor), status 0 stores the returned
	 * anchor id, clears dirty, and chains publishAnchor with id 1, so no message shows yet. With
	 * id 1, element 2 sets the share flag and the entry is saved to ShareTree. A non-zero status
	 * shows element 1 of the response, and an unsent request shows the engine's error message.
	 */
	@Override
	public void onComplete(Request request) {
		String msg = null;
		if (request.sent) {
			if (request.id == 0L) {
				JsonItem response = request.parseResponse();
				if (response.getIntAt(0) == 0) {
					pendingRecord.anchorId = Integer.parseInt(response.getStringAt(1));
					pendingRecord.dirty = 0;
					ApiService.publishAnchor(1L, pendingRecord.anchorId, true, this);
					return;
				} else {
					msg = response.getStringAt(1);
				}
			} else if (request.id == 1L) {
				JsonItem response = request.parseResponse();
				if (response.getIntAt(0) == 0) {
					response.getIntAt(1);
					int shareFlag = response.getIntAt(2);
					this.pendingRecord.shared = shareFlag != 0;
					ShareTree.saveEntry(this.pendingRecord);
					msg = GameEngine.getLocalizedString(1227);
				} else
					msg = response.getStringAt(1);
			} else {
				return;
			}
		} else {
			msg = GameEngine.inputState.getErrorMessage();
		}

		FileUtil.showMessage(msg);
	}

	/**
	 * 事件处理
	 */
	@Override
	public void onEvent(NamedItem eventSource) {
		// The time, note, altitude and lat/lon branches only build a dialog, which the last line
		// of this method registers. Every other branch returns early.
		int selectedRow;
		TreeNode selected;
		ConfirmDialog dialog;
		if (eventSource == this.forwardButton) {
			selectedRow = this.getSelectedIndex();
			selected = this.getSelectedNode();
			Object payload = selected.userData;
			// Property rows pass the bare row index, so its high byte is 0 and onConfirm edits the
			// value.
			if (!(payload instanceof Integer)) {
				JsonItem entry = (JsonItem) payload;
				String title = GameEngine.getLocalizedString(931) + "["
						+ entry.getStringByKey("key") + "]";
				GameEngine.registerScene(
						new ConfirmDialog(title, entry.getStringByKey("value"), this, this, selectedRow, GameEngine.getLocalizedString(115)));
				return;
			} else {
				int kind = (Integer) payload;
				int callbackId = selectedRow | (kind << 24);
				if (kind == KIND_TIME) {
					dialog = new ConfirmDialog(GameEngine.getLocalizedString(1222),
							DateUtil.formatDateTime((long) this.currentPoint.time * 1000L, true, true, true, true),
							this, this, callbackId, GameEngine.getLocalizedString(115));
				} else if(kind == KIND_NOTE){
					dialog = new ConfirmDialog(
							GameEngine.getLocalizedString(931) + GameEngine.getLocalizedString(382),
							this.currentPoint.name,
							this, this, callbackId, GameEngine.getLocalizedString(115));
				} else if (kind == KIND_ALTITUDE) {
					dialog = new ConfirmDialog(GameEngine.getLocalizedString(1223),
							String.valueOf(this.currentPoint.elevationRaw), this, this, callbackId,
							GameEngine.getLocalizedString(115));
				} else if (kind == KIND_LATITUDE || kind == KIND_LONGITUDE) {
					// Uses the row's own text after ':' as the starting value. This button is only
					// offered in track mode, where that text is a decimal.
					String oldLatLon = FileUtil.splitOn(selected.getText(), ':')[1];
					dialog = new ConfirmDialog(GameEngine.getLocalizedString(1224), oldLatLon, this, this, callbackId,
							GameEngine.getLocalizedString(115));
				} else if (kind == KIND_GROUP) {
					// The loop has no break, so the last matching unit wins; with no match the
					// first unit is preselected.
					int initialIndex = 0;

					for (int i = 0; i < this.units.length; ++i) {
						if (((Integer) this.units[i].first).intValue() == this.currentPoint.catalogId) {
							initialIndex = i;
						}
					}

					// A final copy for the anonymous listener to capture, since initialIndex is
					// reassigned in the loop.
					final int initialIndex2 = initialIndex;
					OptionList list = new OptionList(GameEngine.getLocalizedString(383),
							CodeTable.getNames(this.units), initialIndex, new SelectionListener2() {
								@Override
								public void onClosed(int id) {
								}

								@Override
								public boolean onConfirmed(int id, int i, Object data) {
									// Picking the already-selected unit changes nothing. Otherwise
									// row 0, which is the group row in track mode with a negative
									// index, is relabelled. An empty name, or one equal to any
									// unit name, is replaced by the new catalog.
									if (i != initialIndex2) {
										TrackInfoDialog.this.currentPoint.catalog = (String) TrackInfoDialog.this.units[i].second;
										TrackInfoDialog.this.currentPoint.catalogId = (Integer) TrackInfoDialog.this.units[i].first;
										TrackInfoDialog.this.setTextAt(0, GameEngine.getLocalizedString(473) + ":"
												+ TrackInfoDialog.this.currentPoint.catalog);

										if(TrackInfoDialog.this.currentPoint.name.equals(""))
											TrackInfoDialog.this.currentPoint.name = TrackInfoDialog.this.currentPoint.catalog;

										for (int j = 0; j < TrackInfoDialog.this.units.length; ++j) {
											if (TrackInfoDialog.this.units[j].second.equals(TrackInfoDialog.this.currentPoint.name)) {
												TrackInfoDialog.this.currentPoint.name = TrackInfoDialog.this.currentPoint.catalog;
												break;
											}
										}
									}

									return true;
								}
							});
					list.autoClose = false;
					GameEngine.registerScene(list);
					return;
				} else {
					return;
				}
			}
		} else {
			if (eventSource == this.backButton) {
				selected = this.getSelectedNode();
				if (!(selected.userData instanceof JsonItem)) {
					return;
				}

				JsonItem entry = (JsonItem) selected.userData;
				// Setting the high byte to 255 tells onConfirm to rename the key rather than the
				// value.
				GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(384),
						entry.getStringByKey("key"), this, this, this.getSelectedIndex() | 0xFF000000,
						GameEngine.getLocalizedString(115)));
				return;
			}

			// Only property rows can be deleted; the row and its JsonItem are removed together.
			if (eventSource == this.deleteButton) {
				selected = this.getSelectedNode();
				if (selected.userData instanceof JsonItem) {
					this.removeNodeAt(this.getSelectedIndex());
					this.currentPoint.props.removeItem((JsonItem) selected.userData);
				}
				return;
			}

			if (eventSource == this.addButton) {
				if (this.currentPoint.props == null) {
					this.currentPoint.props = new JsonItem(11, (String) null, (Object) null);
				}

				// Type 11 matches the items refreshRows creates. The new row shows only the
				// placeholder until it is edited, then it becomes key:value.
				JsonItem entry = this.currentPoint.props.setItem(11, (String) null, (Object) null);
				entry.putString("key", GameEngine.getLocalizedString(56));
				entry.putString("value", GameEngine.getLocalizedString(56));
				this.addRootNode(GameEngine.getLocalizedString(56), entry);
				return;
			}

			if (eventSource == this.nextButton) {
				this.moveNext();
				return;
			}

			if (eventSource == this.previousButton) {
				this.movePrevious();
				return;
			}

			if (eventSource == this.saveButton) {
				// The anchor copies name and catalog, takes the location converted to state 1, and
				// holds a text made of the altitude line followed by one key:value line per
				// property. A catalogId of 0 gets one of two fixed ids, chosen by
				// GameEngine.isPaused().
				this.pendingRecord = new Anchor();
				this.pendingRecord.catalog = this.currentPoint.catalog;
				this.pendingRecord.catalogId = this.currentPoint.catalogId;
				this.pendingRecord.name = this.currentPoint.name;
				GeoPoint clone = this.currentPoint.clone();
				clone.convertTo((byte)1);
				this.pendingRecord.location = clone;
				String detail = "";
				if (this.currentPoint.elevationRaw != 0) {
					detail = GameEngine.getLocalizedString(1182) + "："+ this.currentPoint.elevationRaw + "\n";
				}
				if(this.pendingRecord.catalogId == 0) {
					this.pendingRecord.catalogId = GameEngine.isPaused()? 0x2020100:0x2010100;
				}

				if (this.currentPoint.props != null) {
					for (int i = 0; i < this.currentPoint.props.size2(); ++i) {
						JsonItem entry = this.currentPoint.props.getItem(i);
						detail = detail + entry.getStringByKey("key") + ":"
								+ entry.getStringByKey("value") + "\n";
					}
				}
				this.pendingRecord.comm = detail;
				ApiService.addAnchor(0L, this.pendingRecord, this);
				return;
			}

			super.onEvent(eventSource);
			return;
		}

		GameEngine.registerScene(dialog);
	}

	@Override
	public boolean canCancel() {
		return super.canCancel();
	}

	/**
	 * Calls closeListener just before closing, then lets the parent decide.
	 */
	@Override
	public boolean canCloseOptions() {
		if (this.closeListener != null) {
			this.closeListener.handle(this);
		}
		return super.canCloseOptions();
	}

	/**
	 * Only appends rows, so callers reset the tree first. In track mode with a negative index the
	 * group row comes first, and lat/lon rows use plain decimals that can be edited; otherwise
	 * GeoFormat gives degree text set by "SCS". A temperature of exactly 100 hides its row.
	 * Pressure 101325 shows as 1013.25 hPa, and HDOP 12 shows as 1.2.
	 */
	void refreshRows(){
		String label;
		int lonKind;
		if(this.currentPoint.name == null || this.currentPoint.name.equals("")){
			this.currentPoint.name = "";
		}

		if(this.pointIndex >= 0){
			addRootNode(GameEngine.getLocalizedString(26) + ":" + this.pointIndex, this.KIND_HEADER);
			this.addItem(this.previousButton);
			this.addItem(this.nextButton);
		}else if(this.isTrackSet){
			this.addRootNode(GameEngine.getLocalizedString(184) + ":" + this.currentPoint.catalog,this.KIND_GROUP);
		}
		if(this.pointIndex<0) {
			this.addRootNode(GameEngine.getLocalizedString(382) + ":" + this.currentPoint.name, this.KIND_NOTE);
		}
		this.addRootNode(GameEngine.getLocalizedString(995) + ":" + (this.currentPoint.time == 0 ? GameEngine.getLocalizedString(375) : DateUtil.formatDateTime((long)this.currentPoint.time * 1000L, true, true, true, true)), this.KIND_TIME);
		GeoPoint clone = this.currentPoint.clone();
		clone.convertTo((byte)1);

		if(this.currentPoint.temperature != 100){
			// Fahrenheit is shown only when uiType is 1: 20 becomes round(36 + 32) = 68. Other UI
			// types show whole Celsius.
			label = (int)Math.round(this.currentPoint.temperature * 1.8 + 32.0)  + "℉";
			if(GameEngine.uiType != 1){
				label = (int)(this.currentPoint.temperature) + "℃";
			}
			label = GameEngine.getLocalizedString(1209)+": "+ label;
			this.addRootNode(label, -1);
		}
		if(this.currentPoint.pressure != 0){
			label = GameEngine.getLocalizedString(1210) +":"+ FileUtil.formatFixed(this.currentPoint.pressure / 100.0D,2) +" (hPa)";
			this.addRootNode(label, -1);
		}
		if (this.isTrackSet) {
			this.addRootNode(GameEngine.getLocalizedString(515) + ":" + (double)clone.y / 100000.0D, this.KIND_LATITUDE);
			lonKind = this.KIND_LONGITUDE;
			this.addRootNode(GameEngine.getLocalizedString(514) + ":" + (double)clone.x / 100000.0D, lonKind);
		} else {
			label = GeoFormat.formatDms((double)clone.y / 100000.0D, GameEngine.getIntSetting("SCS", 0));
			String lonText = GeoFormat.formatDms((double)clone.x / 100000.0D, GameEngine.getIntSetting("SCS", 0));
			this.addRootNode(GameEngine.getLocalizedString(515) + ":" + label, this.KIND_LATITUDE);
			lonKind = this.KIND_LONGITUDE;
			this.addRootNode(GameEngine.getLocalizedString(514) + ":" + lonText, lonKind);
		}

		label = GameEngine.getLocalizedString(1211) +":" + (this.currentPoint.elevationRaw == 0 ? GameEngine.getLocalizedString(375) : this.currentPoint.elevationRaw + " (m)");
		this.addRootNode(label, this.KIND_ALTITUDE);

		label = GameEngine.getLocalizedString(1212) +":" + (this.currentPoint.elevation == 0 ? GameEngine.getLocalizedString(375) : this.currentPoint.elevation + " (m)");
		this.addRootNode(label, -1);

		if(this.currentPoint.radius != 0){
			label = GameEngine.getLocalizedString(1213) +":"+ this.currentPoint.radius + " (m)";
			this.addRootNode(label, -1);
		}

		if(this.currentPoint.speed != 0){
			label = GameEngine.getLocalizedString(1183) +":"+ (this.currentPoint.speed == 0.01 ? GameEngine.getLocalizedString(375) : FileUtil.formatFixed(this.currentPoint.speed,2) + " (km/h)");
			this.addRootNode(label, this.KIND_SPEED);
		}

		if (this.isTrackSet) {
			this.addToSecondary(this.forwardButton);
			if(this.pointIndex == -1){
				this.addToSecondary(this.backButton);
				this.addToSecondary(this.deleteButton);
				this.addItem(this.addButton);
				this.addItem(this.saveButton);
			}
		} else {
			if(this.currentPoint.accuracy != 0){
				label = GameEngine.getLocalizedString(1214) + (int)this.currentPoint.accuracy + " (m)";
				this.addRootNode(label, -1);
			}

			if(this.currentPoint.hdop != 0){
				this.addRootNode("HDOP: " + FileUtil.formatFixed(this.currentPoint.hdop / 10.0D, 1), -1);
			}

			if(this.currentPoint.vdop != 0){
				this.addRootNode("VDOP: " + FileUtil.formatFixed(this.currentPoint.vdop / 10.0D, 1), -1);
			}

			if(this.currentPoint.satellites != 0){
				label = GameEngine.getLocalizedString(1186) +":"+ (int)this.currentPoint.satellites;
				this.addRootNode(label, -1);
			}

			if(this.currentPoint.deviceId != 0){
				label = GameEngine.getLocalizedString(389)+":"+ formatSource(this.currentPoint.deviceId);
				this.addRootNode(label, -1);
				GameEngine.logWarning("Device ID "+ this.currentPoint.deviceId);
			}
		}

		if (this.currentPoint.props != null) {
			for (int i = 0; i < this.currentPoint.props.size2(); ++i) {
				JsonItem entry = this.currentPoint.props.getItem(i);
				this.addRootNode(entry.getStringByKey("key") + ":" + entry.getStringByKey("value"), entry);
			}
		}else if(this.isTrackSet && this.pointIndex < 0) {
			this.currentPoint.props = new JsonItem(11, (String) null, (Object) null);
			JsonItem entry = this.currentPoint.props.setItem(11, (String) null, (Object) null);
			entry.putString("key", GameEngine.getLocalizedString(376));
			entry.putString("value", GameEngine.getLocalizedString(375));
			this.addRootNode(GameEngine.getLocalizedString(1220), entry);
			entry = this.currentPoint.props.setItem(11, (String) null, (Object) null);
			entry.putString("key", GameEngine.getLocalizedString(110));
			entry.putString("value", GameEngine.getLocalizedString(375));
			this.addRootNode(GameEngine.getLocalizedString(1221), entry);
		}
	}

	/**
	 * Rebuilds the secondary buttons for the selected row, in track mode only. Integer rows other
	 * than header and speed get the edit button. Property rows get edit, plus rename and delete
	 * unless the key is one of the two defaults.
	 */
	@Override
	public void notifyChanged() {
		this.closeSecondary();
		if(this.isTrackSet){
			int index = this.getSelectedIndex();
			TreeNode selected = this.getSelectedNode();
			Object payload = selected.userData;
			if (payload instanceof Integer) {
				int kind = (Integer) payload;
				if(!(kind == this.KIND_HEADER || kind == this.KIND_SPEED)) {
					this.addToSecondary(this.forwardButton);
				}
			}else if(payload instanceof JsonItem){
				JsonItem entry = (JsonItem) payload;
				String key = entry.getStringByKey("key");
				this.addToSecondary(this.forwardButton);
				if(!(key.equals(GameEngine.getLocalizedString(376)) || key.equals(GameEngine.getLocalizedString(110)))){
					this.addToSecondary(this.backButton);
					this.addToSecondary(this.deleteButton);
				}
			}
		}
		super.notifyChanged();
	}

	/**
	 * Works only in indexed mode and before the last point; with 10 points, index 9 does nothing.
	 * In marker mode the session's marker moves to index + 1, while this dialog's index stays the
	 * same.
	 */
	public void moveNext(){
		if(this.pointIndex >= 0 && this.pointIndex < this.track.count() - 1){
			if(this.navigationMode == -1){
				this.resetTree();
				++this.pointIndex;
				this.currentPoint = this.isTrackSet? this.track.getEntry(this.pointIndex) : this.track.getChild(this.pointIndex).asWaypoint();
				this.refreshRows();
				if(this.hostSession != null)
					this.hostSession.track.currentIndex = this.pointIndex;
			}else if(this.hostSession != null){
				if(this.navigationMode == 0){
					this.hostSession.setStartMarker(this.pointIndex  + 1);
				}else if(this.navigationMode == 1){
					this.hostSession.setEndMarker(this.pointIndex  + 1);
				}
			}
		}

	}

	/**
	 * Mirrors moveNext going backward and stops at index 0.
	 */
	public void movePrevious(){
		if(this.pointIndex > 0){
			if(this.navigationMode == -1){
				this.resetTree();
				--this.pointIndex;
				this.currentPoint = this.isTrackSet? this.track.getEntry(this.pointIndex) : this.track.getChild(this.pointIndex).asWaypoint();
				this.refreshRows();
				if(this.hostSession != null)
					this.hostSession.track.currentIndex = this.pointIndex;
			}else if(this.hostSession != null){
				if(this.navigationMode == 0){
					this.hostSession.setStartMarker(this.pointIndex  - 1);
				}else if(this.navigationMode == 1){
					this.hostSession.setEndMarker(this.pointIndex  - 1);
				}
			}
		}
	}

	/**
	 * showTrackFooters both picks getEntry over getChild(...).asWaypoint() and sets isTrackSet.
	 * Returns this so calls can be chained.
	 */
	public TrackInfoDialog bindSession(RouteLayer newHostSession,  int newPointIndex,  boolean showTrackFooters) {
		this.hostSession = newHostSession;
		this.track = newHostSession.track;
		this.navigationMode = -1;
		this.filterActive = false;
		this.resetTree();
		this.selectionActive = false;
		this.setFilterText(GameEngine.getLocalizedString(185));
		this.units = CodeTable.getEntries();
		this.closeListener = null;
		this.pointIndex = newPointIndex;
		this.currentPoint = showTrackFooters ? this.track.getEntry(this.pointIndex) : this.track.getChild(this.pointIndex).asWaypoint();
		this.isTrackSet = showTrackFooters;
		this.refreshRows();
		return this;
	}

	/**
	 * @param mode 0起点,1终点
	 */
	public TrackInfoDialog bindSessionMode(RouteLayer newHostSession,  int newPointIndex,  boolean useTrackPoint,int mode) {
		// Loads a point only when the index is below track.count(). Otherwise the tree stays empty
		// and currentPoint and isTrackSet keep their earlier values.
		this.hostSession = newHostSession;
		this.navigationMode = mode;
		this.track = newHostSession.track;
		this.filterActive = false;
		this.resetTree();
		this.selectionActive = false;
		this.setFilterText(GameEngine.getLocalizedString(185));
		this.units = CodeTable.getEntries();
		this.closeListener = null;
		this.pointIndex = newPointIndex;
		if(this.track.count() > newPointIndex) {
			this.currentPoint = useTrackPoint ? this.track.getEntry(this.pointIndex) : this.track.getChild(this.pointIndex).asWaypoint();
			this.isTrackSet = useTrackPoint;
			this.refreshRows();
		}
		return this;
	}

	/**
	 * Leaves hostSession null and the mode at -1, so stepping never touches a session.
	 */
	public TrackInfoDialog bindTrack(Track newTrack, int newPointIndex, boolean useTrackPoint) {
		this.hostSession = null;
		this.track = newTrack;
		this.navigationMode = -1;
		this.filterActive = false;
		this.resetTree();
		this.selectionActive = false;
		this.setFilterText(GameEngine.getLocalizedString(185));
		this.units = CodeTable.getEntries();
		this.closeListener = null;
		this.pointIndex = newPointIndex;
		this.currentPoint = useTrackPoint ? this.track.getEntry(this.pointIndex) : this.track.getChild(this.pointIndex).asWaypoint();
		this.isTrackSet = useTrackPoint;
		this.refreshRows();
		return this;
	}
}
