/*
 * Builds the full-screen root map screen around a dock layout. Its right side holds a strip of
 * trace, GPS, "my" and quit buttons, and every other added scene except the splash is docked on
 * the left. The constructor also registers a storage select listener that swaps the GPS icon as
 * storage opens, closes or changes state. The first onShow registers a splash scene, and showMenu,
 * reached through refreshView, creates the main map view once. Layout passes go through
 * updatePointer so the map view and the overlay follow the screen bounds.
 */
package app.map4;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.layers.SettingsScreen2;
import app.layout.DockLayout;
import app.nav.SelectListener;
import app.trace.DeviceListScreen;
import app.track.TrackSearchScreen;
import app.track3.GpsLayer;
import app.ui2.Button2;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.ui2.ScreenRoot;
import app.ui2.ViewNode;
import app.ui3.Dismissable;
import app.ui3.ItemStrip;
import ui.dialog.SplashScene;

public class MapScreen extends ScreenRoot {

	/**
	 * Null until showMenu runs; showMenu checks it so only one map view is ever created. getMenu
	 * dereferences it, so it needs showMenu to have run first.
	 */
	MainMapView menu = null;

	DeviceListScreen traceDialog = null;

	DockLayout overlay = null;
	
	ItemStrip buttonPanel = null;
	Button2 gpsButton;
	
	/**
	 * Cleared by the first onShow, so the splash is registered only once.
	 */
	boolean firstShow = true;

	public MapScreen() {
		super.setFullScreenMode(true);
		GameEngine.setDisplayView(this);
		overlay = new DockLayout();
		// The right column is eight line heights wide, so it scales with the font.
		overlay.setRightSize(8 * GameEngine.lineHeight);

		buttonPanel = new ItemStrip();
		buttonPanel.setSelectionColors(0x1F261C, 0xE0E0E0);
		
		buttonPanel.addItem(GameEngine.getLocalizedString(1259), "/res/images/buttons/trace.png", false,
				new Listener() {

					public void onEvent(NamedItem src) {

						// The trace button toggles: if the dialog is attached and active, a press
						// closes it; otherwise the dialog is reused, or recreated once destroyed,
						// and registered as a scene.
						if (traceDialog != null 
								&& traceDialog.hasParent()
								&& traceDialog.isActive()) {
							traceDialog.close();
							return;
						}

						if (traceDialog == null || traceDialog.isDestroyed()) {
							traceDialog = new DeviceListScreen();

						}
						GameEngine.registerScene(traceDialog);

					}
				});
		gpsButton = buttonPanel.addButton("GPS", 0xFFFFFF, "/res/images/buttons/gps_red.png", false, 
				new Listener() {

					public void onEvent(NamedItem src) {
						// With storage closed the GPS menu opens; with it open the GPS layer, if
						// any, is shown. Both are anchored four line heights above the button
						// origin.
						if (!GameEngine.getStorage().isOpen()) {
							GpsLayer.openMenu(gpsButton.getOriginX(),
									gpsButton.getOriginY() - 4 * GameEngine.lineHeight, 9);
						} else {
							if (GameEngine.getStorage().getGpsLayer() != null) {
								GameEngine.getStorage().getGpsLayer().showAt(
										gpsButton.getOriginX(), gpsButton.getOriginY() - 4 * GameEngine.lineHeight, 9);
							}
						}
					}
				});
		
		buttonPanel.addItem(GameEngine.getLocalizedString(714), "/res/images/buttons/my.png", false,
			new Listener() {

				public void onEvent(NamedItem src) {
					// The source is cast to Button2 because the popup list is opened at the
					// pressed button's horizontal centre and top edge.
					PanelView parent = (Button2)src;
					ItemListView list = new ItemListView();
					list.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(767), new Listener() {
		
						public void onEvent(NamedItem src) {
							GameEngine.registerScene(TrackSearchScreen.getFileScreen());
							
						}
					});
					list.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(769), new Listener() {
						
						@Override
						public void onEvent(NamedItem src) {
							GameEngine.registerScene(TrackSearchScreen.getSavedScreen());
						}
					});
					// The two label parts are joined with a space except when the language code
					// starts with "zh".
					list.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(714)
								+ (GameEngine.language.startsWith("zh") ? "" : " ")
								+ GameEngine.getLocalizedString(274), new Listener() {

							public void onEvent(NamedItem src) {
								Dismissable settings;
								
								PanelView prev = (PanelView) GameEngine.getComponent(
										SettingsScreen2.class);
								// An existing settings component is reused, and an active one
								// makes the press a no-op, so repeated presses never stack a
								// second settings scene.
								if (prev != null) {
									if (prev.isActive()) {
										return;
									}
									settings = (Dismissable) prev;
								} else {
									settings = new SettingsScreen2();
								}

								GameEngine.registerScene(settings);
							}
						});
					
					list.openAt(parent.bounds.getCenterX(), parent.bounds.y, 9, null);
				}
			});
		buttonPanel.addItem(GameEngine.getLocalizedString(211), "/res/skin/quit.png", false,
				new Listener() {
					
					@Override
					public void onEvent(NamedItem src) {
						GameEngine.stopEngine(1);
					}
				});


		overlay.addRightComponent(buttonPanel);
		attachView(buttonPanel, false);
		// On each selection event the GPS icon is chosen again: the bluetooth icon for open
		// storage in state 0, the ok icon for any other state, and the red icon when closed. The
		// red icon is sized at seven line heights, the others at six.
		SelectListener listener = new SelectListener() {
			
			@Override
			public void onSelected(int index) {
				if (GameEngine.getStorage().isOpen()) {
					if (GameEngine.getStorage().getState() == 0) {
						gpsButton.setImageName("/res/images/buttons/gps_bluetooth.png"
								,6 * GameEngine.lineHeight
								,6 * GameEngine.lineHeight);
					} else {
						gpsButton.setImageName("/res/images/buttons/gps_ok.png"
								,6 * GameEngine.lineHeight
								,6 * GameEngine.lineHeight);
					}
				} else {
					gpsButton.setImageName("/res/images/buttons/gps_red.png"
							,7 * GameEngine.lineHeight
							,7 * GameEngine.lineHeight);
				}
			}
		};
		GameEngine.getStorage().addSelectListener(listener);
	}
	
	@Override
	public boolean isDismissable() {
		return true;
	}
	@Override
	public void onShow() {
		// Full-screen mode is reapplied on every show, not only the first.
		super.setFullScreenMode(true);
		if (firstShow) {
			firstShow = false;
			SplashScene splash = new SplashScene(true);
			// The splash gets the whole current screen size before it is registered.
			splash.setBounds(0,0,bounds.width,bounds.height);
			GameEngine.registerScene(splash);
		}
		
	}
	
	@Override
	protected void layoutViews(int w, int h) {
		// The map view is resized before the superclass lays out, and the overlay bounds are set
		// once more afterwards to match the bounds that layout leaves.
		updatePointer(w, h);
		super.layoutViews(w, h);
		if (overlay != null) {
			overlay.setBoundsRect(bounds);
		}
	}
	
	@Override
	public void onViewRemoved(PanelView scene) {
		if (overlay != null) {
			// A removed scene is also taken out of the dock so the overlay does not keep placing
			// it.
			overlay.removeComponent(scene);
		}
	}
	
	@Override
	public void onScale(float scaleFactor) {
		// Pinch scaling reaches only the focused view, and only when it is a PanelView; other
		// focus targets ignore it.
		ViewNode node = getFocusView();
		if (node instanceof PanelView) {
			((PanelView)node).onScale(scaleFactor);
		}
	}	

	public void showMenu() {
		if (menu != null)
			return;
		menu = new MainMapView();
		GameEngine.registerScene(menu);
		menu.onAttach(this);

		super.setFullScreenMode(true);
	}

	public ItemListView getMenu() {
		return menu.getRootPanel();
	}

	/**
	 * Paints a black full-screen background with red localized text at the screen's middle point,
	 * then unlocks the canvas to present it.
	 */
	public void drawLoading() {
		CanvasPainter g = getGraphics();
		g.setFillColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFillRgb(255, 0, 0);
		g.setTextStyle(GameEngine.fontXL);
		g.drawTextAligned(GameEngine.getLocalizedString(1482)
				,
				getWidth() / 2, getHeight() / 2,
				33);
		
		unlockCanvas();
	}

	void updatePointer(int w, int h) {
		MainMapView ptrMenu = menu;
		if (ptrMenu != null) {
			ptrMenu.onLayoutChanged(w, h);
		}
		overlay.setBoundsRect(bounds);
	}
	@Override
	public void onSceneAdded(PanelView msg) {
		// The splash scene is not docked; every other added scene joins the left side of the
		// overlay before the superclass handles it.
		if (overlay != null && !(msg instanceof SplashScene)) {
			overlay.addLeftComponent(msg);
		}
		super.onSceneAdded(msg);
	
	}

	/** The splash is done: the map panel is shown. */
	public void refreshView() {
		showMenu();
	}

	public void refreshUi() {
		invalidate();
	}

	/** True while the map panel is the topmost view. */
	public boolean isReady() {
		return menu != null && getActivePrimaryView() == menu;
	}

	public boolean isIdle() {
		return GameEngine.isIdle();
	}

	/** Shows a layer (an event's track) on the map; an older layer of the same name is replaced. */
	public void showLayer(app.poi.SceneItem layer) {
		app.poi.SceneHost map = GameEngine.getNetworkManager();
		if (map.hasItem(layer.getName())) {
			map.findItemByTag(layer.getName());
		}
		map.isAttached(layer);
	}
}
