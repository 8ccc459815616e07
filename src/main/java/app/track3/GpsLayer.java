/*
 * Draws the current-position marker on the map and owns its pop-up action menu. The constructor
 * picks a dot bitmap sized from the line height, builds the menu and registers for setting
 * changes, which putValue uses to keep showHeading current. Each frame drawBackground chooses
 * between the bitmap and a heading arrow from drawTriangle, with an optional dashed line from
 * drawHeadingLine. showAt rebuilds the menu through refreshMenu before opening it, and onEvent
 * dispatches on which MenuItem instance was chosen, posting recording work to run later through
 * GameEngine.postRunnable.
 */
package app.track3;

import app.GameEngine;
import app.GeoPoint;
import app.storage.StorageService;
import app.chat2.AlertCallback;
import app.core.KeyValueListener;
import device.Device;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.map.HomePage;
import app.nav.PanelHost;
import app.poi.SceneHost;
import app.poi.Widget;
import ui.dialog.ProgressDialog;
import app.ui2.BaseListener;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.util.ConfigStore;
import app.util.IntPoint;
import app.util.MathUtils;

import java.util.ArrayList;

public class GpsLayer extends Widget implements KeyValueListener {
	/**
	 * onEvent matches these items by reference, so refreshMenu must append these same instances
	 * rather than new ones.
	 */
	MenuItem settingsItem = new MenuItem(GameEngine.getLocalizedString(57));
	MenuItem openScreenItem = new MenuItem(GameEngine.getLocalizedString(1124));
	MenuItem recordItem = new MenuItem(GameEngine.getLocalizedString(686));
	MenuItem refreshItem = new MenuItem(GameEngine.getLocalizedString(683));
	MenuItem resetItem = new MenuItem(GameEngine.getLocalizedString(690));
	MenuItem cancelItem = new MenuItem(GameEngine.getLocalizedString(599));
	MenuItem exitItem = new MenuItem(GameEngine.getLocalizedString(1127));
	String dotImageName = "gps_dot.png";
	/**
	 * Also the arrow size. With a line height of 6 this is 24, which is over 20, so the
	 * constructor picks the large bitmap; 13 to 20 picks the medium one.
	 */
	int dotSize = GameEngine.lineHeight * 4;
	int dotOffset = 0;
	boolean showHeading = true;
	BitmapHolder dotImage = null;

	public GpsLayer(GeoPoint position) {
		super(1L);
		zOrder = Integer.MAX_VALUE;
		if (dotSize > 20)
			dotImageName = "gps_dot_l.png";
		else if (dotSize > 12)
			dotImageName = "gps_dot_m.png";
		dotImage = GameEngine.getCachedImage(dotImageName);
		mode3 = 4;
		menu = new ItemListView();
		menu.setViewMode(1);
		menu.setAlignFlags(6);
		menu.getRootItem();
		menu.setListener(this);
		setAlignment(5);
		setItem(position);
		setImage(dotImage);
		onHide();
		// The heading line shows only while setting SGCD equals 1 (default 1), and putValue
		// rereads it when it changes.
		showHeading = GameEngine.getIntSetting("SGCD", 1) == 1;
		hitTestEnabled = false;
		GameEngine.addListener(this);
	}
	
	/**
	 * Adds one item per stored device and ticks the enabled ones; a null or empty list adds
	 * nothing. Each listener carries its device as value. On tap, if HomePage.isAllowed(null)
	 * passes, an enabled device is loaded and any other has its address passed to setTitle;
	 * otherwise a localized message is shown.
	 */
	public static void addSatelliteItems(MenuItem parentItem) {
		ArrayList deviceList = GameEngine.getStorage().getItems();
		if (deviceList != null && deviceList.size() > 0) {
			for (int i = 0; i < deviceList.size(); i++) {
				MenuItem deviceItem = parentItem.addItemWithAction(-1, ((Device) deviceList.get(i)).getName(), new BaseListener(deviceList.get(i)) {
					@Override
					public void onEvent(NamedItem source) {
						if (HomePage.isAllowed(null)) {
							Device device = (Device) value;
							if (device.isEnabled()) {
								GameEngine.getStorage().loadItem(device.getAddress());
							} else {
								GameEngine.getStorage().setTitle(device.getAddress());
							}
						} else {
							GameEngine.showMessage(GameEngine.getLocalizedString(253));
						}
					}
				});
				if (((Device) deviceList.get(i)).isEnabled()) {
					deviceItem.setChecked(true);
				}
			}
		}
	}
	
	public static void openGpsScreen() {
		GameEngine.registerScene(new GpsScreen(false));
	}
	
	/**
	 * Builds a fresh menu instead of reusing the field one: a pause action first, then device
	 * items only when SSB is 0, which is not its default of 1. The cast requires the active
	 * primary view to be a PanelView.
	 */
	public static void openMenu(int x, int y, int flags) {
		ItemListView menu = new ItemListView();
		MenuItem rootItem = menu.getRootItem();
		rootItem.addItemWithAction(-1, GameEngine.getLocalizedString(248), new Listener() {
			@Override
			public void onEvent(NamedItem source) {
				GameEngine.getStorage().pause();
			}});
		if (GameEngine.getIntSetting("SSB", 1) == 0) {
			addSatelliteItems(rootItem);
		}
		menu.setViewMode(1);
		menu.setPositionFrom(new IntPoint(x, y));
		menu.setAlignFlags(flags);
		((PanelView)GameEngine.displayView.getActivePrimaryView()).attachView(menu, true);
	}

	@Override
	public void onDestroyed() {
		ConfigStore.removeListener(this);
		super.onDestroyed();
	}

	/**
	 * sinHeading holds the sine and cosHeading the cosine of the heading. The dash runs from 8
	 * line heights out to a quarter of width plus height.
	 */
	void drawHeadingLine(CanvasPainter painter, int px, int py, double sinHeading, double cosHeading, int color) {
		// The integer sum is divided by 4 before widening to double. With lineHeight 10, a 480 by
		// 800 screen and heading 0 (sin 0, cos 1), the dash runs from (px, py-80) to (px, py-320),
		// straight up, because both lengths are negative.
		double a1 = -GameEngine.lineHeight * 8;
		double a2 = -(GameEngine.getScreenWidth() + GameEngine.getScreenHeight()) / 4;
		int x1 = px + MathUtils.roundToInt(sinHeading * a1);
		int y1 = py + MathUtils.roundToInt(cosHeading * a1);
		int x2 = px + MathUtils.roundToInt(sinHeading * a2);
		int y2 = py + MathUtils.roundToInt(cosHeading * a2);
		painter.setFillColor(color);
		PathDrawer.drawDashedLine(painter, x1, y1, x2, y2, GameEngine.lineHeight / 2, 2);
	}

	/**
	 * Builds an arrowhead from two filled triangles that meet at (px, py), rotated by the heading;
	 * the y terms are subtracted because screen y grows downward. With halfLength 40 and heading
	 * 0, a0 and a1 are -20 (integer division), a2 is 20 and a3 is 30. That gives back corners
	 * (px-20, py+20) and (px+20, py+20) and tip (px, py-30), an upward arrow notched at the
	 * centre.
	 */
	void drawTriangle(CanvasPainter painter, int px, int py, int halfLength, double sinHeading, double cosHeading, int fillColor, int strokeColor) {
		double a0 = -halfLength / 2;
		double a1 = -halfLength / 2;
		double a2 = halfLength / 2;
		double a3 = halfLength * 0.75;
		int x1 = px + MathUtils.roundToInt(a0 * cosHeading - a1 * sinHeading);
		int y1 = py - MathUtils.roundToInt(a0 * sinHeading + a1 * cosHeading);
		int x2 = px + MathUtils.roundToInt(a2 * cosHeading - a1 * sinHeading);
		int y2 = py - MathUtils.roundToInt(a2 * sinHeading + a1 * cosHeading);
		int x3 = px + MathUtils.roundToInt(0.0 * cosHeading - a3 * sinHeading);
		int y3 = py - MathUtils.roundToInt(0.0 * sinHeading + a3 * cosHeading);
		painter.setFillColor(fillColor);
		painter.fillTriangle(x1, y1, px, py, x3, y3);
		painter.fillTriangle(x2, y2, x3, y3, px, py);
		// An outline is drawn only when strokeColor is not -1 and differs from the fill.
		if (strokeColor != -1 && fillColor != strokeColor) {
			painter.setFillColor(strokeColor);
			painter.drawLine(x1, y1, x3, y3);
			painter.drawLine(x2, y2, x3, y3);
			painter.drawLine(x1, y1, px, py);
			painter.drawLine(x2, y2, px, py);
		}
	}

	@Override
	public void closeMenu() {
		MenuItem menuItem = menu.getRootItem();
		menuItem.clearItems();
		GameEngine.getNetworkManager();
		if(menuItem.getItemCount() > 1) {
			menu.refresh();
		}
	}
	
	/**
	 * Clears and refills the list on every showAt. Settings is always first, and everything else
	 * needs an open storage. When recording, cancel appears only while the network manager is
	 * dirty, and the record label is picked by canStop. When not recording, record appears only if
	 * SRTM is 1.
	 */
	void refreshMenu() {
		MenuItem menu = this.menu.getRootItem();
		menu.clearItems();
		menu.appendItem(settingsItem);
		if (GameEngine.getStorage().isOpen()) {
			if (!GameEngine.snapshotPending) {
				if (GameEngine.getAudioManager().isRecording()) {
					if (GameEngine.getNetworkManager().isDirty())
						addMenuItem2(cancelItem);
					addMenuItem2(refreshItem);
					recordItem.setLabel(GameEngine.getLocalizedString(GameEngine.getAudioManager().canStop() ? 684 : 685));
					addMenuItem2(recordItem);
					addMenuItem2(resetItem);
				} else if (!GameEngine.snapshotPending) {
					if (GameEngine.getIntSetting("SRTM", 0) == 1) {
						recordItem.setLabel(GameEngine.getLocalizedString(686));
						addMenuItem2(recordItem);
					}
				}
			}
			menu.appendItem(openScreenItem);
			if (!GameEngine.getNetworkManager().isDirty() && !GameEngine.getAudioManager().isRecording())
				menu.appendItem(exitItem);
		}
		if (GameEngine.getIntSetting("SSB", 1) == 0) {
			addSatelliteItems(menu);
		}
		this.menu.refreshLayout();
	}

	@Override
	public void drawBackground(CanvasPainter painter) {
		SceneHost networkManager = GameEngine.getNetworkManager();
		// Nothing is drawn while isOpen2 holds.
		if (networkManager.isOpen2()) {
			return;
		}
		int x = getOriginX();
		int y = getOriginY();
		PanelHost storage = GameEngine.getStorage();
		if (storage.isOpen() || networkManager.isOpen2()) {
			int r = dotSize;
			double heading = Math.toRadians(networkManager.getHeight() - networkManager.getIndex());
			double sinHeading = Math.sin(heading);
			double cosHeading = Math.cos(heading);
			int fillColor;
			int strokeColor;
			if (GameEngine.renderState.level == 2 || GameEngine.renderState.level == 1) {
				strokeColor = 8421504;
				fillColor = 16777215;
			} else {
				fillColor = 128;
				strokeColor = 16777215;
			}
			// When canGoBack is false, nothing is drawn.
			if (storage.canGoBack()) {
				// With heading, speed and mode all 0, the bitmap is drawn instead of
				// the arrow.
				if ((int) storage.mergeState(null).bearing == 0 && storage.getSelectedIndex() == 0 && storage.getLastIndex() == 0)
					painter.drawBitmap(dotImage, x, y, 3);
				else if (storage.getLastIndex() > 2) {
					// When getLastIndex is above 2, the base heading is used, and the dashed line
					// also needs TGD set to 1. The line colour keeps the fill's low 24 bits and
					// replaces the top byte with a fixed value.
					drawTriangle(painter, x, y, r, sinHeading, cosHeading, fillColor, strokeColor);
					if (GameEngine.getIntSetting("TGD", 0) == 1)
						drawHeadingLine(painter, x, y, sinHeading, cosHeading, fillColor & 16777215 | -1610612736);
				} else {
					// If getDepth returns Integer.MAX_VALUE, the heading from above is kept.
					// Otherwise the heading becomes getHeight plus the deviation, with getIndex
					// left out.
					int deviation = GameEngine.getNetworkManager().getDepth();
					if (deviation != Integer.MAX_VALUE) {
						sinHeading = Math.sin(Math.toRadians(networkManager.getHeight() + deviation));
						cosHeading = Math.cos(Math.toRadians(networkManager.getHeight() + deviation));
					}
					drawTriangle(painter, x, y, r, sinHeading, cosHeading, fillColor, strokeColor);
					// In this branch the line follows showHeading and is hidden while the network
					// manager is paused.
					if (showHeading && !GameEngine.getNetworkManager().isPaused()) {
						drawHeadingLine(painter, x, y, sinHeading, cosHeading, fillColor & 16777215 | -1610612736);
					}
				}
			}
		}
	}

	public void showAt(int x, int y, int flags) {
		refreshMenu();
		menu.setPositionFrom(new IntPoint(x, y));
		menu.setAlignFlags(flags);
		menu.openInWindow(this);
	}

	public void triggerRecord() {
		onEvent(recordItem);
	}

	@Override
	public void putValue(String name, String text) {
		// Only the key is checked; the value is reread from settings and text is ignored.
		if (name.equals("SGCD"))
			showHeading = GameEngine.getIntSetting("SGCD", 1) == 1;
	}

	@Override
	public void onEvent(NamedItem source) {
		// Settings, cancel, exit and any unmatched source reach displayView.setEnabled at the end;
		// open screen, refresh, reset and record return early and skip it.
		if (source == settingsItem) {
			GameEngine.getNetworkManager().setVisible(true);
		} else if (source == cancelItem) {
			ProgressDialog.createDialog(GameEngine.getLocalizedString(43), GameEngine.getLocalizedString(1654), 0, 5000, new AlertCallback() {
				@Override
				public void onShow() {
				}

				@Override
				public void onConfirm() {
					GameEngine.getNetworkManager().update();
				}

				@Override
				public void onCancel() {
					GameEngine.showMessage(GameEngine.inputState.getMessage());
				}
			}, GameEngine.getLocalizedString(423));
		} else if (source == openScreenItem) {
			openGpsScreen();
			return;
		} else if (source == refreshItem) {
			// Runs later with zero delay. A null recorder means no new track is started.
			GameEngine.postRunnable(new Runnable() {
				@Override
				public void run() {
					StorageService downloader = GameEngine.getAudioManager();
					TrackRecorder recorder = downloader.getRecorder();
					if (recorder != null) {
						recorder.startNewTrack();
					}
				}
			}, 0);
			return;
		} else if (source == resetItem) {
			GameEngine.uiManager.onItemClick();
			return;
		} else if (source == recordItem) {
			// Deferred, so the recording state is read when the runnable runs, not at tap time.
			GameEngine.postRunnable(new Runnable() {
				@Override
				public void run() {
					// Recording and running: pause and skip the refresh. Recording and paused:
					// resume. Not recording: record the current track. Both of the last two
					// refresh storage.
					StorageService downloader = GameEngine.getAudioManager();
					if (downloader.isRecording()) {
						if (!downloader.canStop()) {
							GameEngine.getAudioManager().pauseRecording();
							GameEngine.getStorage().invalidateLayout();
							return;
						} else {
							GameEngine.getAudioManager().stopAndSave();
						}
					} else {
						GameEngine.getAudioManager().stopAndSave();
					}
					GameEngine.getStorage().refresh();
				}
			}, 0);
			return;
		}
		GameEngine.displayView.setEnabled(true);
		if (source == exitItem) {
			SceneHost nwkMgr = GameEngine.getNetworkManager();
			// The network manager is fetched before the page is finished and is disabled after the
			// notice is shown.
			GameEngine.getStorage().finishPage();
			GameEngine.showMessage(GameEngine.getLocalizedString(1128));
			nwkMgr.setEnabled(false);
		}
	}

	@Override
	public boolean containsTouch(int x, int y) {
		if (!visible)
			return false;
		// The touch area is a square. The strict comparisons make it 2*lineHeight pixels each way:
		// lineHeight 10 gives hitRadius 21 and accepts x from cx-20 to cx+20.
		int hitRadius = GameEngine.lineHeight * 2 + 1;
		int cx = getOriginX();
		int cy = getOriginY();
		if (x < cx + hitRadius && x > cx - hitRadius && y < cy + hitRadius && y > cy - hitRadius)
			return true;
		else
			return false;
	}
}
