/*
 * Keeps a stack of map track layers and draws them with start and end icons and a navigation
 * gauge. Touches become context menus, and menu choices become edits to a track. It can also play
 * a track back as a simulated position. Tracks live in one vector whose last element is the
 * current one; touching another track moves it to the end, and most commands act on that last
 * element. The menus send each choice back to onEvent, with the point or segment index in the item
 * tag. Playback starts in onEvent, is stepped by isEnabled and is undone by endPlayback.
 */
package app.map4;

import app.GeoPoint;
import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.editor.GpsFile;
import app.events.PlaceMark;
import app.events.SessionListener;
import app.gps.overlay.RouteRenderer;
import app.geo.mark.NavigationEngine;
import app.motion.MotionTracker;
import app.route.submit.WaypointSlot;
import app.track3.PrinterMenuNode;
import app.track3.TrackInfoDialog;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.KeyMapConfig;
import app.util.MathUtils;
import app.util.Model;
import app.util.Node;
import app.util.Pair;
import app.util.TrackPoint;
import app.util.Waypoint;
import geo.Projection;
import java.util.Vector;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;

/**
 * Map layer that owns the track list and serves as the listener for every popup menu it builds, so
 * all menu choices come back through onEvent.
 */
public class RouteEditorScreen extends BaseComponent implements Listener,Model {
	BitmapHolder startIcon=GameEngine.getCachedImage("start.png");
	BitmapHolder endIcon=GameEngine.getCachedImage("end.png");
	BitmapHolder ledIcon=null;
	/**
	 * Ordered stack of tracks: the last element is the current track, used by the menus, the
	 * editing commands and getLastTrack.
	 */
	private Vector<WaypointSlot> tracks = new Vector<>();
	/**
	 * True while a playback clone is being stepped; it changes which menu items are offered and
	 * lets setPaint draw the gauge.
	 */
	private boolean simulating=false;
	/**
	 * Set when a mode 5 track is added and cleared when a mode 1 or 5 track is removed; while set,
	 * setPaint draws no gauge, and starting or stopping playback resets NavigationEngine.
	 */
	private boolean pointMode=false;
	/**
	 * Set by adding a mode 1 or 5 track; setPaint draws the gauge only when this is combined with
	 * the storage reporting off route, or during playback.
	 */
	private boolean markerMode = false;//在地图上显示当前位置的光标或指南针

	public boolean autoFollow = false;
	/**
	 * Distance added to the playback progress on each step, and reported as speed 3600 times this
	 * value; the default 0.02 gives 72, and each CMD_SPEED_UP doubles it.
	 */
	private double animationStep=0.02;
	/**
	 * Static, so the blinking lamp in drawGauge alternates across every instance and every gauge
	 * drawn, not per track.
	 */
	static boolean ledBlink=false;

	/**
	 * Half the touch square's side: with a font height of 24 this is 12, so handleTouch tests a 24
	 * by 24 pixel square around the finger.
	 */
	int touchOffset = GameEngine.getFontHeight() / 2;
	int markerSize = GameEngine.getFontHeight() / 5;

	/**
	 * One popup reused by every menu here; each builder clears its root item before adding
	 * entries.
	 */
	private ItemListView popupMenu = new ItemListView();

	// 菜单命令
	final int CMD_SIMULATE = 101;
	final int CMD_AUTO_FOLLOW = 102;
	final int CMD_FOCUS_START = 103;
	final int CMD_FOCUS_END = 104;
	final int CMD_DETACH = 105;
	final int CMD_DELETE = 106;
	final int CMD_SPARE_108 = 108;
	final int CMD_SPEED_UP = 109;
	final int CMD_SLOW_DOWN = 110;
	final int CMD_EXPORT = 111;
	final int CMD_SAVE = 126;
	final int CMD_POINT_INFO = 112;
	final int CMD_TOGGLE_EDIT = 120;
	final int CMD_MOVE_POINT = 121;
	final int CMD_INSERT_POINT = 122;
	final int CMD_DELETE_POINT = 123;
	final int CMD_APPEND_POINT = 124;
	final int CMD_TRACK_INFO = 125;
	final int CMD_HEIGHTS = 127;
	final int CMD_RANGE_START = 128;
	final int CMD_SET_START = 129;
	final int CMD_RESET_RANGE = 130;
	final int CMD_SPARE_131 = 131;
	final int CMD_SPARE_132 = 132;
	final int CMD_FLAG = 133;
	final int CMD_AREA = 134;
	final int CMD_RENAME_WAYPOINT = 135;
	final int CMD_REMOVE_WAYPOINT = 136;
	// 轨迹线宽
	final int SELECTED_LINE_WIDTH = 0xC00000;
	final int LINE_WIDTH = 0xC000;

	public RouteEditorScreen() {
		this.popupMenu.setItemStyle(1);
	}

	/**
	 * Requires at least one track, since getLastTrack returns null when the list is empty.
	 */
	public void setAutoFollow(boolean newVal) {
		WaypointSlot track = getLastTrack();
		track.autoFit = newVal;
	}
	/**
	 * Undoes the playback set up by CMD_SIMULATE, so it does nothing unless simulating is true.
	 */
	public void endPlayback() {
		if (!this.simulating)
			return;

		WaypointSlot trackState = this.getSource();
		if (trackState == null)
			return;

		// Without a playback track there is nothing to restore, so only the flag is cleared.
		Track trackToRemove = trackState.primaryTrack;
		if (trackToRemove == null) {
			this.simulating = false;
			return;
		}


		// Releases the live track and installs secondaryTrack in its place; CMD_SIMULATE set that
		// to the same clone held in primaryTrack, so both references are cleared here.
		trackState.track.release();
		trackState.track = trackState.secondaryTrack;
		trackState.secondaryTrack = null;
		trackState.primaryTrack = null;
		trackState.track.refresh();
		trackState.motion.sampleCnt = 0;


		// Sets every waypoint's offset to Integer.MAX_VALUE in the restored track.
		for (int i = trackState.track.getCount() - 1; i >= 0; i--) {
			TrackPoint point = trackState.track.getChild(i);
			if (point.isWaypoint()) {
				Waypoint wp = (Waypoint)point;
				wp.offset = Integer.MAX_VALUE;
			}
		}

		//移动地图中心点到当前位置
		if(GameEngine.getNetworkManager().isFollowingLocation()) {
			GameEngine.getNetworkManager().setCenter(GameEngine.getStorage().getLocator().getPosition());
		}
		else
			centerOnCurrent();

		trackState.motion.speedSum = 0.0;
		// Toggling is safe here because simulating is known to be true on entry, so this always
		// ends with it false.
		this.simulating ^= true;

		GameEngine.requestRepaint();
	}

	@Override
	public void onEnd() {
		// Gives each track, and any playback clone, the map's current geo mode, so that setPaint's
		// mode check lets drawing resume.
		byte mode = this.callback.getGeoMode();
		for(int i =  0; i < tracks.size(); i++) {
			WaypointSlot info = tracks.elementAt(i);
			info.track.setMode(mode);
			if(info.primaryTrack != null)
				info.primaryTrack.setMode(mode);
		}
	}
	
	@Override
	public WaypointSlot getSource() {
		// The playback source is the track with id 0 in mode 1, or else id 0 in mode 5; a null
		// result makes playback commands do nothing.
		WaypointSlot trackState = this.findTrack(0,1);
		if(trackState==null)
			trackState = this.findTrack(0,5);
		return trackState;
	}

	@Override
	public void setPaint(CanvasPainter g, boolean drawTracks) {

		MathUtils.roundToInt(1.28 / this.callback.getScale());
		byte pointMode = this.callback.getGeoMode();
		this.callback.isFollowingLocation();
		boolean isOffRoute = GameEngine.getStorage().isOffRoute();
		for(int i =  0; i < tracks.size(); i++) {
			// Only the last track, and only while this layer has focus, gets SELECTED_LINE_WIDTH;
			// drawGauge later receives that value as its color argument.
			boolean isCurrentTrack = i == tracks.size() - 1 && GameEngine.getNetworkManager().getFocused() == this;

			int lineWidth = LINE_WIDTH;
			if(isCurrentTrack)
				lineWidth=SELECTED_LINE_WIDTH;//focused(是否选中整条Track)
			WaypointSlot info = tracks.elementAt(i);
			info.isRouteMode();
			Track h=info.track;
			try {
				IntRect intersectRect=new IntRect(-65535,-65535,0,0);
				// This return leaves the whole method, so the first track whose point mode still
				// differs from the map's stops drawing for it and for every later track.
				if(info.track.pointMode!=pointMode)//正在转换模式
					return;
				if (drawTracks) {
					// Overlays are cleared before drawTrack and re-added below, so hit boxes only
					// ever reflect the latest paint.
					info.clearOverlays();
					boolean f = GameEngine.getNetworkManager().getFocused() == this;
					RouteRenderer.drawTrack(null, h,0,h.anchorIndex, g, f,
							info.rowHeight, info.tracking, info.lowerBound, info.upperBound, -1, info.autoFit,
							info.maxDistance, info.showHighlight, false, false, info.selectionChanged,
							info.lastIndex, false, info.showPoints, info.overlays,null,false,
							false,false,false,false);//绘制轨迹(节点)
				}
				//绘制罗盘
				MotionTracker motion = info.motion;
				if (motion != null && !this.pointMode) {
					if((this.markerMode && isOffRoute)||this.simulating) {

						// The gauge reads the track's next point; the value passed on is the tileY
						// of the point after it, or of prevPoint when the next point is the last
						// one, falling back to the point itself.
						if (h.nextIndex != -1) {
							// scaleX is seeded from gapLength only while it is zero, then reused
							// as the gauge's distance.
							if (info.scaleX == 0)
								info.scaleX = h.gapLength;
							TrackPoint point = h.getChild(h.nextIndex);
							int value = 0;
							if (point != null) {
								if (point == h.lastPoint()) {
									TrackPoint prev = h.prevPoint;
									if (prev == null)
										prev = point;
									value = prev.tileY;
								} else {
									TrackPoint next = h.getChild(h.nextIndex + 1);
									value = next.tileY;
								}
								drawGauge(point,g, lineWidth,info.scaleX,value);
							}
						}
					}
				}
				// In mode 2 each end point that is on screen is checked by name: a name equal to
				// localized string 535 draws the start icon, and only while not off route; any
				// other name draws the end icon. The end point is skipped when the track has a
				// single point.
				if(info.mode==2){
					TrackPoint startPt=h.getFirst();
					IntPoint startPtP = this.callback.toScreenPoint(startPt);
					IntRect ScreenRect=this.callback.getScreenRect();
					if(ScreenRect.containsPoint(startPtP.x, startPtP.y)) {
						if (((Waypoint) startPt).name.equals(GameEngine.getLocalizedString(535))) {
							if (!GameEngine.getStorage().isOffRoute()) {
								g.drawBitmap(this.startIcon, startPtP.x, startPtP.y,3);
							}
						} else
							g.drawBitmap(this.endIcon, startPtP.x, startPtP.y,3);
					}
					TrackPoint endPt=h.lastPoint();
					if(startPt!=endPt) {
						startPtP = this.callback.toScreenPoint(endPt);
						if (ScreenRect.containsPoint(startPtP.x, startPtP.y)) {
							if (((Waypoint) endPt).name.equals(GameEngine.getLocalizedString(535))) {
								if (!GameEngine.getStorage().isOffRoute()) {
									g.drawBitmap(this.startIcon, startPtP.x, startPtP.y,3);
								}
							} else
								g.drawBitmap(this.endIcon, startPtP.x, startPtP.y,3);
						}
					}
				}
				else if(info.mode==1){
					TrackPoint startPt=h.getFirst();
					IntPoint startPtP = this.callback.toScreenPoint(startPt);
					IntRect ScreenRect=this.callback.getScreenRect();
					if(ScreenRect.containsPoint(startPtP.x, startPtP.y)) {
						int spW=this.endIcon.getWidth();
						int spH=this.endIcon.getHeight();
						info.addOverlay(0,new IntRect(startPtP.x-spW/2,startPtP.y-spH/2,spW,spH));
						g.drawBitmap(this.endIcon, startPtP.x, startPtP.y,3);
					}
					// The icon for the last point is hidden during playback and while off route,
					// and then no hit box is added for it.
					if(!simulating&&!GameEngine.getStorage().isOffRoute()){
						TrackPoint endPt=h.lastPoint();
						startPtP = this.callback.toScreenPoint(endPt);
						if(ScreenRect.containsPoint(startPtP.x, startPtP.y)) {
							int spW=this.startIcon.getWidth();
							int spH=this.startIcon.getHeight();
							info.addOverlay(h.getCount()-1,new IntRect(startPtP.x-spW/2,startPtP.y-spH/2,spW,spH));
							g.drawBitmap(this.startIcon, startPtP.x, startPtP.y,3);
						}
					}
				}
			}
			catch(Exception exp) {
				GameEngine.logError(-1149, exp);
			}
		}
	}


	@Override
	public void markFinished() {
		// Drops all tracks and destroys the shared popup before the base class finishes the
		// component.
		tracks.removeAllElements();
		this.popupMenu.destroy();
		super.markFinished();
	}

	@Override
	public void setPosition(int x, int y) {
		// While a point is being moved (selectionChanged), the selected point follows every change
		// of the map center; handleTouch later commits the move.
		if (this.tracks.size() > 0) {
			WaypointSlot trackState = this.tracks.lastElement();
			if (trackState.selectionChanged) {
				trackState.track.setPointPosition(trackState.lastIndex, this.callback.getCenter());
			}

		}
	}

	@Override
	public void dispose() {
	}

	/**
	 * Menu for the current track shown from outside a touch; only modes 1 and 5 add items, and an
	 * empty menu is not shown.
	 */
	public void showContextMenu(int screenX, int screenY, int flags) {
		WaypointSlot trackState = this.tracks.lastElement();
		MenuItem menu = this.popupMenu.getRootItem();
		menu.clearItems();
		if (trackState.mode == 1) {
			if (this.simulating) {
				menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(600), this);
				menu.addItemWithAction(CMD_SPEED_UP, GameEngine.getLocalizedString(814), this);
				menu.addItemWithAction(CMD_SLOW_DOWN, GameEngine.getLocalizedString(815), this);
			} else {
				menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(598), this);
				menu.addItemWithAction(CMD_EXPORT, GameEngine.getLocalizedString(813), this);
				menu.addItemWithAction(CMD_DELETE, GameEngine.getLocalizedString(599), this);
			}
		} else if (trackState.mode == 5) {
			if (this.simulating) {
				menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(600), this);
				menu.addItemWithAction(CMD_SPEED_UP, GameEngine.getLocalizedString(601), this);
				menu.addItemWithAction(CMD_SLOW_DOWN, GameEngine.getLocalizedString(602), this);
			} else {
				menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(598), this);
			}
			menu.addItemWithAction(CMD_DELETE, GameEngine.getLocalizedString(599), this);
		}
		if (menu.getItemCount() > 0) {
			this.popupMenu.setAlignFlags(10);
			this.popupMenu.setPositionFrom(new IntPoint(screenX, screenY));
			GameEngine.uiManager.showPopup(this.popupMenu,true);
		}
	}
	/**
	 * Removal clears the state tied to the track's mode: markerMode and pointMode for modes 1 and
	 * 5, autoFollow for mode 4. A track not in the list is not disposed.
	 */
	void removeTrack(WaypointSlot trackState) {
		if(trackState==null)
			return;
		if (this.tracks.contains(trackState)) {
			this.tracks.removeElement(trackState);
			int mode = trackState.mode;
			if ( mode == 1 ||
					mode == 5) {
				this.markerMode = false;
				this.pointMode = false;
			} else if (mode == 4) {
				this.autoFollow = false; //轨迹移动追踪的轨迹被删除，则关闭autofollow
			}
			trackState.dispose();
		}
	}
	public void addPlaceMark(PlaceMark samp) {
		WaypointSlot trackState = this.getSource();
		if (trackState != null) {
			// Each PlaceMark is added to the playback source's samples at most once; without a
			// source the call does nothing.
			if (! trackState.motion.samples.contains(samp)) {
				trackState.motion.samples.addElement(samp);
			}
		}
	}

	/**
	 * An id of -1 makes a fresh id from the current millisecond count cast to int. Any other id
	 * first removes an existing track with the same id and mode through selectTrack, so re-adding
	 * replaces it.
	 */
	public WaypointSlot addTrack(int toadd, int mode, String description, Node track, String identifier, boolean d, boolean shuoming, boolean interrupt) {
		if (toadd == -1) {

			toadd = (int)System.currentTimeMillis();
		} else
			this.selectTrack(toadd, mode);
		WaypointSlot trackState = new WaypointSlot(toadd, mode, description, (Track)track, identifier);
		// New tracks start in the map's current geo mode, so setPaint draws them at once.
		trackState.track.setMode(this.callback.getGeoMode());
		if (mode == 1||mode == 5) {
			this.popupMenu.getRootItem().setLabel(GameEngine.getLocalizedString(391));
			this.markerMode = true;
			if (mode == 5) {
				this.pointMode = true;
			}
		} else if (trackState.mode == 4) {  //autoFollow模式
			autoFollow=true;
		}
		tracks.addElement(trackState);
		// The flag d centers on the new track's current point. Otherwise shuoming pans to the
		// center of its bounds, and interrupt zooms to fit those bounds, using the corners (x, y)
		// and (x+width, y+height). Both need at least two points.
		if (d)
			this.centerOnCurrent();
		else
		if ((shuoming) && (track.getCount() >= 2)) {
			IntRect r = track.getBounds();
			if (r != null) {
				this.callback.panTo(r.getCenterX(), r.getCenterY());
			}
		}
		if ((interrupt) && (track.getCount() >= 2)) {
			IntRect r = track.getBounds();
			if (r != null) {
				GeoPoint[] range=new GeoPoint[2];
				range[0]=new GeoPoint(r.x,r.y,this.callback.getGeoMode());
				range[1]=new GeoPoint(r.x+r.width,r.y+r.height,this.callback.getGeoMode());
				this.callback.zoomToFit(range);
			}
		}
		return trackState;
	}
	//---------------------------------------------------------------------------
	void drawGauge(TrackPoint point,CanvasPainter graphics, int color, double PreciseValue,int angle) {
		int twoDigitDistance = (int) PreciseValue;
		double oneDigitDistance = PreciseValue;
		Waypoint pointadd=null;
		if(point.isWaypoint())
			pointadd=(Waypoint)point;
		String text;
		IntRect clip = this.callback.getScreenRect();
		int radius=GameEngine.lineHeight*16;
		int px = 2+radius/2;
		int py = clip.height - radius-GameEngine.uiManager.bottomBarHeight;
		int thickness=GameEngine.lineHeight;
		int halfThickness=thickness/2;
		graphics.setFillColor(0);

		// navCodes holds pairs, and the second entry of each pair is an angle offset added to
		// angle. Pairs are drawn from last to first, so pair 0's long red needle is drawn over the
		// shorter blue ones.
		if(pointadd!=null&&pointadd.navCodes!=null) {
			for (int i = pointadd.navCodes.length / 2 - 1; i >= 0; i--) {
				try {
					double localangle = (angle + pointadd.navCodes[i * 2 + 1]);

					//1:准备画笔
					//2:取得小圈圈半径大小
					//3:找到圆周上对应的点位，使用极坐标找到点位置
					//4:绘制出来

					localangle = -localangle * Math.PI / 180.00;
					if(i==0)
					{
						int ptLength = radius / 2;
						int ptX = (int) Math.floor(ptLength * Math.cos(localangle));
						int ptY = (int) Math.floor(ptLength * Math.sin(localangle));

						graphics.setFillRgb(200, 0, 0);
						FileUtil.drawThickLine(graphics, px, py, ptX+px, ptY+py, thickness, true);
					}
					else {
						int ptLength = radius / 2 - 2;
						int ptX = (int) Math.floor(ptLength * Math.cos(localangle));
						int ptY = (int) Math.floor(ptLength * Math.sin(localangle));

						graphics.setFillRgb(0, 0, 200);
						FileUtil.drawThickLine(graphics, px, py, ptX+px, ptY+py, halfThickness, false);
					}
				}
				catch(Exception e)
				{
					GameEngine.logError(-1148, e);
				}


			}
		}
		else {
			// Without navCodes a single needle is drawn at angle + 90 - tileY. Here it is the y
			// offset that is negated, which gives the same turning direction as the branch above.
			double localangle = (angle + 90 - point.tileY);
			localangle = localangle * Math.PI / 180.00;
			int ptLength = radius / 2 ;
			int ptX = (int) Math.floor(ptLength * Math.cos(localangle));
			int ptY = -(int) Math.floor(ptLength * Math.sin(localangle));
			graphics.setFillRgb(200, 0, 0);

			FileUtil.drawThickLine(graphics, px, py, ptX+px, ptY+py, thickness, true);
		}
		graphics.setFillRgb(200, 0, 0);
		graphics.fillRect(px-thickness/2,py,thickness,radius/2-GameEngine.lineHeight);
		// The lamp image is loaded on first use and drawn only on every other call, since ledBlink
		// flips after each gauge.
		if (ledBlink) {
			if (this.ledIcon == null) {
				ledIcon = GameEngine.getCachedImage("led.png");
			}

			graphics.drawBitmap(this.ledIcon, px, py,3);
		}
		ledBlink ^= true;

		graphics.setFillRgb(0, 0, 200);
		// Readout format: above 10 the whole number (23.7 gives "23"), above 1 one decimal (3.25
		// gives "3.2" or "3.3" depending on FileUtil's rounding), otherwise thousandths with the
		// color argument (0.456 gives "456").
		if (PreciseValue > 10) {
			text = String.valueOf(twoDigitDistance);
		} else if (PreciseValue > 1) {
			text = FileUtil.formatDecimal(oneDigitDistance, 1);
		} else {
			int distanceint = (int) (1000 * PreciseValue);
			graphics.setFillColor(color);
			text = String.valueOf(distanceint);
		}
		int w = 5;
		// Digits are drawn left to right from x = 5; each step adds the width returned by
		// drawDigit plus half a line height, and the final w places the label text.
		for (int i = 0; i < text.length(); i++) {
			w += FileUtil.drawDigit(graphics,text.charAt(i),w,clip.height - radius/2 + 2-GameEngine.uiManager.bottomBarHeight,radius/2-thickness,thickness);

			w += GameEngine.lineHeight/2;

		}

		if (pointadd!=null) {
			graphics.setFillColor(128);
			graphics.setTextStyle(GameEngine.fontXXL);
			// A navigation tip, when present, is shown instead of the waypoint's name.
			String strToShow = pointadd.navTip==null?pointadd.name:pointadd.navTip;
			FileUtil.drawOutlinedText(graphics,strToShow, w+5, clip.height-3-GameEngine.uiManager.bottomBarHeight, 36, -2293796, 32, -1);
		}
	}


	@Override
	public boolean isInBounds(int x, int y) {

		// A touch that handleTouch consumes also gives this layer focus, so the next touch on a
		// track opens its menu.
		if (this.handleTouch(x, y)) {

			GameEngine.getNetworkManager().setFocused(this);
			return true;
		}
		return super.isInBounds(x, y);
	}
	//处理地图上右键菜单的命令
	@Override
	public void onEvent(NamedItem item) {
		if (item == null)
			return;

		// Every case except CMD_SIMULATE and CMD_AREA acts on the last track in the list; cases
		// that need a point read its index from item.tag, set when the menu was built.
		int action = (int) item.id;
		switch(action) {
			case CMD_SIMULATE: {//开始或结束仿真
				WaypointSlot tr = this.getSource();
				if (tr == null)
					return;

				int trackMode = tr.mode;
				// The speed is reset to its default both when playback starts and when it stops.
				this.animationStep = 0.02;
				if (simulating) {
					this.endPlayback();
					this.callback.setHeading(0.0, 0);
				} else {
					String info = null;
					if (!tr.isRouteMode())
						info = " 向上滑动屏幕,放大地图\n 向下滑动屏幕,缩小地图\n 向右滑动屏幕,开关图随路转\n 向左滑动屏幕,开关语音";

					if (info != null)
						GameEngine.showTimedMessage(info, 5, false);
					// Playback runs on a clone, so stepping its currentIndex leaves the shown
					// track's index alone; secondaryTrack keeps the clone for endPlayback.
					tr.primaryTrack	= tr.track.clone();
					tr.secondaryTrack = tr.primaryTrack;
					tr.primaryTrack.resetIndex();
					tr.motion.speedSum = 0.0;
					this.simulating = true;
					// Setting lastSampleTime to the current engine time makes the first step in
					// isEnabled wait at least 1000 ms.
					tr.motion.lastSampleTime = GameEngine.startTime;
				}
				if (pointMode){
					NavigationEngine.getInstance().reset();
				}

				break;
			}
			case CMD_AUTO_FOLLOW:
				// Inverts autoFit on the last track; the setAutoFollow call that follows writes
				// the same value again.
				this.getLastTrack().autoFit = !getLastTrack().autoFit;
				this.setAutoFollow(getLastTrack().autoFit);
				break;
			case CMD_FOCUS_START:
				this.focusStart();
				break;
			case CMD_FOCUS_END:
				this.focusEnd();
				break;
			case CMD_DETACH: {
				WaypointSlot trackState = this.tracks.lastElement();
				// A track not in mode 1 is handed to the map with 1, then removed from this layer.
				if (trackState.mode != 1) {
					this.callback.applyTrack(trackState.track, 1);
					this.setCurrentTrack(trackState);
				}
				break;
			}
			//删除规划航迹
			case CMD_DELETE: {//删除当前轨迹
				// Removal goes through setCurrentTrack, so on a thread other than "0" it is only
				// parked until the next isEnabled call.
				if (this.tracks.size() > 0) {
					WaypointSlot trackState = this.tracks.lastElement();
					this.setCurrentTrack(trackState);
					if (trackState.mode == 2) {
						this.callback.cancelRoute();
					} else if (trackState.mode == 5) {
						NavigationEngine.getInstance().stop();
					}
				}
				break;
			}
			case CMD_SPEED_UP:
				// The two speed commands double and halve the step: from 0.02 one speed-up gives
				// 0.04, and then one slow-down returns to 0.02.
				this.animationStep *= 2;
				break;
			case CMD_SLOW_DOWN:
				this.animationStep /= 2;
				break;
			case CMD_EXPORT: {
				//当前航迹导出为轨迹文件
				GpsFile f = new GpsFile();
				f.addTrack((this.getLastTrack()).track);
				byte[] b=f.toBinary();
				f.clear();
				if(b!=null){
					WaypointSlot trackState = this.getLastTrack();
					GameEngine.getAudioManager().saveNew(b,trackState.title);
				}
				else
				{
					FileUtil.showToast(GameEngine.getLocalizedString(405));
				}
				break;
			}
			case CMD_SAVE: {//当前航迹保存到原有轨迹文件
				GpsFile f = new GpsFile();
				f.addTrack((this.getLastTrack()).track);
				byte[] b=f.toBinary();
				f.clear();
				if(b!=null){
					WaypointSlot trackState = this.getLastTrack();
					trackState.modified=false;
					GameEngine.getAudioManager().saveExisting(b,trackState.label);
				}
				else
				{
					FileUtil.showToast(GameEngine.getLocalizedString(405));
				}
				break;
			}
			case CMD_POINT_INFO: {//当前点的详细信息
				WaypointSlot trackState = this.tracks.lastElement();
				int pointIndex = (Integer)item.tag;
				TrackInfoDialog out = TrackInfoDialog.getInstance().bindTrack(trackState.track, pointIndex, trackState.tracking);

				GameEngine.registerScene(out);
				break;
			}
			case CMD_TOGGLE_EDIT: {
				WaypointSlot trackState = this.tracks.lastElement();
				// Leaving edit mode marks the track as modified, which lets showTrackMenu offer
				// CMD_SAVE.
				if (trackState.tracking) {
					trackState.modified = true;
					trackState.tracking = false;
				} else {
					trackState.tracking=true;
				}

				break;
			}
			case CMD_MOVE_POINT: {//选中指定索引点
				WaypointSlot trackState = this.tracks.lastElement();
				// Centers the map on the chosen point and marks it selected. From then on
				// setPosition drags the point with the map center, until the next touch on a track
				// reports onItemChanged and ends the move.
				int selectedIndex = (Integer)item.tag;
				this.callback.setCenter(trackState.track.getChild(selectedIndex));
				trackState.lastIndex = selectedIndex;
				trackState.selectionChanged = true;
				break;
			}
			case CMD_INSERT_POINT: {//在此段中增加点
				WaypointSlot trackState = this.tracks.lastElement();
				// The tag is a Pair of the segment's start index and the point projected onto that
				// segment. The point goes in after the segment start, so segment 3 gives a new
				// point at index 4, which becomes the selected point.
				int segmentIndex = (Integer) ((Pair) item.tag).first;
				GeoPoint pt = (GeoPoint) ((Pair) item.tag).second;
				GameEngine.getNetworkManager().setCenter(pt);
				trackState.track.addPoint(segmentIndex + 1, null, pt);
				trackState.lastIndex = segmentIndex + 1;
				if (trackState.listener != null) {
					trackState.listener.onItemRemoved(trackState.track, segmentIndex + 1);
				}
				trackState.selectionChanged = true;
				break;
			}
			case CMD_DELETE_POINT: {//删除此点
				WaypointSlot trackState = this.tracks.lastElement();
				int pointIndex = (Integer)item.tag;
				// The first point cannot be deleted while the track is locked; a toast is shown
				// instead.
				if (pointIndex == 0 && trackState.locked) {
					FileUtil.showToast( GameEngine.getLocalizedString(824));
				} else {
					// The point is fetched before removal so the listener receives the removed
					// point along with its old index.
					TrackPoint pt = trackState.track.getChild(pointIndex);
					trackState.track.removePoint(pointIndex);
					if (trackState.listener != null) {
						trackState.listener.onStateChanged(trackState.track, pointIndex, pt);
					}
				}
				break;
			}

			case CMD_APPEND_POINT://添加当前点到结尾
			{
				WaypointSlot trackState = this.tracks.lastElement();
				trackState.track.addPointNamed(null,this.callback.getCenter());
				trackState.lastIndex = trackState.track.getCount() - 1;
				if (trackState.listener != null) {
					trackState.listener.onItemRemoved(trackState.track, trackState.track.getCount() - 1);
				}
				trackState.selectionChanged = true;
				break;
			}
			case CMD_TRACK_INFO:
			{
				WaypointSlot trackState = this.tracks.lastElement();
				GameEngine.registerScene(new PrinterMenuNode(trackState.track,trackState.tracking));
				break;
			}
			case CMD_HEIGHTS://高度显示
			{
				WaypointSlot trackState = this.tracks.lastElement();
				// Scans elevationRaw for its minimum and maximum. Different values toggle
				// hasLongSpan. Equal values turn it off, or show a toast when it is already off.
				// An empty track leaves MIN_VALUE and MAX_VALUE, which differ, so it toggles.
				int maxHeight = Integer.MIN_VALUE, minHeight = Integer.MAX_VALUE;
				for (int i = 0; i < trackState.track.getCount(); i++) {
					TrackPoint point = trackState.track.getChild(i);
					int pointHeight = point.elevationRaw;
					if (pointHeight > maxHeight)
						maxHeight = pointHeight;
					if (pointHeight < minHeight)
						minHeight = pointHeight;
				}
				if(maxHeight!=minHeight) {
					trackState.hasLongSpan ^= true;
				}
				else{
					if(trackState.hasLongSpan)
						trackState.hasLongSpan = false;
					else
						FileUtil.showToast("没有高度数据！");
				}
				break;
			}
			case CMD_RANGE_START://范围起点
			{
				WaypointSlot trackState = this.tracks.lastElement();
				trackState.lowerBound = (Integer)item.tag;
				// Keeps lower below upper: with upper 10, choosing 12 as the start resets upper to
				// Integer.MAX_VALUE.
				if (trackState.lowerBound >= trackState.upperBound)
					trackState.upperBound = Integer.MAX_VALUE;
				break;
			}
			case CMD_SET_START://当前点设置为初始点
			{
				WaypointSlot trackState = this.tracks.lastElement();
				trackState.setStartIndex((Integer)item.tag);
				break;
			}
			case CMD_RESET_RANGE: {//重置范围
				WaypointSlot trackState = this.tracks.lastElement();
				// Lower -1 and upper Integer.MAX_VALUE together select the whole track.
				trackState.lowerBound = -1;
				trackState.upperBound = Integer.MAX_VALUE;
				break;
			}
			case CMD_FLAG: {
				WaypointSlot trackState = this.tracks.lastElement();
				trackState.showHighlight ^= true;
				break;
			}
			case CMD_AREA: {//面积
				Track target = getLastTrack().track;
				// Each point is copied, converted to mode 1 and scaled by 1/100000 before
				// Projection computes the polygon area in acres. A null child leaves its row at
				// (0, 0). The dialog then converts that area to four other units.
				double[][] points =  new double[target.count()][2];
				for(int i = 0;i < points.length;i++)
				{
					TrackPoint pt = target.getChild(i);
					if(pt != null)
					{
						GeoPoint gpt = pt.clone();
						gpt.convertTo((byte) 1);
						points[i][0] = gpt.x/100000.0;
						points[i][1] = gpt.y/100000.0;
					}
				}
				double area = Projection.polygonAreaAcres(points); //求面积
				FileUtil.showDialog(GameEngine.getLocalizedString(618),(long)(area*Projection.squareMetersPerAcre) + " 平米 " + "\n" + FileUtil.formatDecimal(area*Projection.unitConstant,3) + " 亩 "+ "\n" + FileUtil.formatDecimal(area*Projection.squareMetersPerAcre*0.0001,3) + " 公顷 "
								+ "\n" + FileUtil.formatDecimal(area*Projection.squareKmPerAcre,3) + " 平方公里 " + "\n 结果仅供参考！",60000);
				break;
			}
			case CMD_RENAME_WAYPOINT: {
				final WaypointSlot captured = tracks.lastElement();
				final int index = (Integer)item.tag;
				final Waypoint waypoint = captured.track.getEntry(index);
				// The last point is renamed with a fixed text and no dialog is shown.
				if(index == captured.track.count() - 1)
				{
					waypoint.name = "到达 目的地";
					captured.track.invalidate();
					break;
				}
				OptionList ol = new OptionList(GameEngine.getLocalizedString(541), GameEngine.inputState.getWaypointNames(), waypoint.name, new SelectionListener2() {
					@Override
					public void onClosed(int return_value) {
					}
					@Override
					public boolean onConfirmed(int index_, int row, Object text) {
						String ltext = (String) text;
						// Choosing "<清除>" in the list calls materialize on the entry instead of
						// renaming it; any other choice becomes the waypoint's name.
						if (ltext.equals("<清除>")) {
							captured.track.materialize(index);
							captured.track.invalidate();
						} else {
							waypoint.name = ltext;
						}
						return true;
					}
				});
				ol.requestCode = 0;

				GameEngine.registerScene(ol);
				captured.track.invalidate();
				break;
			}
			case CMD_REMOVE_WAYPOINT:
			{
				final WaypointSlot captured = tracks.lastElement();
				final int index = (Integer)item.tag;
				captured.track.materialize(index);
				captured.track.invalidate();
				break;
			}
		}
		GameEngine.requestRepaint();
	}
	@Override
	public boolean isVisibleAt(int keyCode) {
		// The Enter key runs the same hit test as a touch, at the center of the screen.
		if (keyCode == KeyMapConfig.ENTER_KEY_CODE && this.handleTouch(this.callback.getScreenRect().getCenterX(), this.callback.getScreenRect().getCenterY())) {
			GameEngine.getNetworkManager().setFocused(this);
		return true;
		}
		return super.isVisibleAt(keyCode);
	}
	/**
	 * Returns the current track, the end of the list, or null when the list is empty.
	 */
	public WaypointSlot getLastTrack() {
		WaypointSlot track = null;
		if (this.tracks.size() > 0) {
			track = this.tracks.lastElement();
		}
		return track;
	}
	/**
	 * Linear search; a track matches only when both its id and its mode match, and the first match
	 * wins.
	 */
	public WaypointSlot findTrack(int id, int mode) {
		for (int i=0; i<this.tracks.size(); i++) {
			WaypointSlot trackState = this.tracks.elementAt(i);
			if ((trackState.id == id) && (trackState.mode == mode)) {
					return trackState;
			}
		}
		return null;
	}
	/**
	 * Returns the list itself, so changes made by the caller change this layer's stack.
	 */
	public Vector<WaypointSlot> getTracks() {
		return this.tracks;
	}
	public void centerOnCurrent() {
		WaypointSlot trackState = this.getLastTrack();
		if (trackState == null)
			return;
		if (trackState.track.getCount() == 0)
			return;
		// Resets the track's index before reading currentPoint, so the map centers on the point
		// that resetIndex selects.
		trackState.track.resetIndex();

		this.callback.setCenter(trackState.track.currentPoint());
	}
	/**
	 * Called on each frame. It first carries out removals parked by setCurrentTrack, then steps
	 * playback. It always returns false.
	 */
	@Override
	public boolean isEnabled() {

		if(pendingTrack!=null) {
			removeTrack(pendingTrack);
			pendingTrack=null;
		}
		while(!pendingTracks.isEmpty())
			removeTrack(pendingTracks.remove(0));
		if ( this.tracks.size() == 0 ) return false;

		WaypointSlot trackState = this.getLastTrack();

		//是否显示此航迹
		if(!trackState.track.enabled)
			return false;

		if ( this.simulating )
		{
			trackState = this.getSource();
			if (trackState == null || trackState.primaryTrack == null) {
				this.simulating = false;
			} else {
				long startTime = GameEngine.startTime;
				// Playback advances only when more than 1000 ms of engine time have passed since
				// the last step.
				if ((startTime - trackState.motion.lastSampleTime) <= 1000) return false;

				trackState.motion.lastSampleTime = startTime;
				// Once the index is at 0, the first point is reported as the final simulated
				// position and playback ends.
				if ((trackState.primaryTrack.currentIndex < 1)) {
					IntPoint first = trackState.primaryTrack.getChild(0);
					// Packs the time of day into hours, minutes and seconds: 3725 seconds gives
					// (1<<16) + (2<<8) + 5 = 66053.
					int timeStamp = (int) ((GameEngine.startTime / 1000 + 28800) % (3600 * 24));
					int date = ((timeStamp / 3600) << 16) + (((timeStamp % 3600) / 60) << 8) + (timeStamp % 60);
					this.callback.setSimulatedPosition(date, first.y, first.x, (int) (3600 * this.animationStep), 0, 0, 0);
					this.endPlayback();

				} else {
					// An index at or beyond the point count is pulled back to the last point
					// before it is read.
					if ((trackState.primaryTrack.currentIndex >= trackState.primaryTrack.getCount())) {
						trackState.primaryTrack.currentIndex = trackState.primaryTrack.getCount() - 1;
					}
					TrackPoint base = trackState.primaryTrack.getChild(trackState.primaryTrack.currentIndex);

					// speedSum is the distance covered past base toward the previous point.
					// offsetY works as that segment's length: with speedSum 0.05 and offsetY 0.03
					// the loop steps back one point and keeps 0.02.
					trackState.motion.speedSum += this.animationStep;

					while ((base.offsetY < trackState.motion.speedSum) && (trackState.primaryTrack.currentIndex > 0)) {
						trackState.primaryTrack.currentIndex--;
						trackState.motion.speedSum -= base.offsetY;
						base = trackState.primaryTrack.getChild(trackState.primaryTrack.currentIndex);
					}
					if (trackState.primaryTrack.currentIndex >= 1) {

						IntPoint previous = trackState.primaryTrack.getChild(trackState.primaryTrack.currentIndex - 1);

						int segmentDeltaX = previous.x - base.x;
						// Linear interpolation toward the previous point. With base.x 1000,
						// previous.x 2000, speedSum 0.1 and offsetY 0.5, x becomes 1200. The
						// reported heading is base.tileY.
						int interpolatedY = (int) (base.y + (previous.y - base.y) * trackState.motion.speedSum / base.offsetY);
						int interpolatedX = (int) (base.x + segmentDeltaX * trackState.motion.speedSum / base.offsetY);
						int timeStamp = (int) ((GameEngine.startTime / 1000 + 28800) % (3600 * 24));
						int date = ((timeStamp / 3600) << 16) + (((timeStamp % 3600) / 60) << 8) + (timeStamp % 60);
						this.callback.setSimulatedPosition(date, interpolatedY, interpolatedX, (int) (3600 * this.animationStep), base.tileY, 0, 0);

					} else {
						// When the loop has reached index 0, the map is simply centered on that
						// point; the next step then ends playback.
						TrackPoint newPosition = trackState.primaryTrack.getChild(trackState.primaryTrack.currentIndex);
						this.callback.setCenter(newPosition);
					}

					GameEngine.requestRepaint();
				}
			}
		}
		return false;
	}
	/**
	 * Both focus commands move the last track's index and center on the point it lands on;
	 * focusEnd uses the selectable variant of the backward seek.
	 */
	public void focusStart() {
		if (this.getLastTrack() == null)
			return;
		this.getLastTrack().track.seekBackward();
		IntPoint pos = this.getLastTrack().track.currentPoint();
		this.callback.centerAt(pos.x, pos.y);
	}

	public void focusEnd() {
		if (this.getLastTrack() == null)
			return;
		this.getLastTrack().track.seekBackwardSelectable();
		IntPoint pos = this.getLastTrack().track.currentPoint();
		this.callback.centerAt(pos.x, pos.y);
	}

	public boolean isPlaying() {
		return this.simulating;
	}

	/**
	 * True only when the current track is in mode 2.
	 */
	public boolean isSpecialTrack() {
		if (this.tracks.size() == 0)
			return false;
		return this.tracks.lastElement().mode == 2;
	}

	/**
	 * Returns true when the touch is consumed. While this layer has focus and playback runs, any
	 * touch opens the playback menu. Otherwise tracks are tested from the top of the stack down,
	 * against their icon hit boxes and then against their geometry.
	 */
	boolean handleTouch(int x, int y) {
		boolean inSaveMode = GameEngine.getNetworkManager().getFocused()==this;
		if (inSaveMode && this.isPlaying()) {
			MenuItem menu = this.popupMenu.getRootItem();
			menu.clearItems();
			menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(600), this);
			menu.addItemWithAction(CMD_SPEED_UP, GameEngine.getLocalizedString(814), this);
			menu.addItemWithAction(CMD_SLOW_DOWN, GameEngine.getLocalizedString(815), this);
			this.popupMenu.setPositionFrom(new IntPoint(x, y));
			GameEngine.uiManager.showPopup(this.popupMenu,true);
			return true;
		}
		for (int trackIndex = this.tracks.size() - 1; trackIndex >= 0; trackIndex--) {
			// The corners of the touch square are turned into map coordinates; y + offset is used
			// for the upper left corner and y - offset for the lower right.
			IntPoint upperLeft = GameEngine.getNetworkManager().pickObjectAt(x - touchOffset, y + touchOffset);
			IntPoint lowerRight = GameEngine.getNetworkManager().pickObjectAt(x + touchOffset, y - touchOffset);

			WaypointSlot trackState = this.tracks.elementAt(trackIndex);
			IntRect touchRegion = new IntRect(upperLeft.x, upperLeft.y, lowerRight.x - upperLeft.x, lowerRight.y - upperLeft.y);
			int overlappingOverlayIndex = trackState.findOverlayIndex(new IntRect(x - touchOffset, y - touchOffset, 2 * touchOffset, 2 * touchOffset), touchRegion);
			int[] touchLocation = new int[3];

			int indexSource = 0;
			// A track in edit mode is hit-tested at the last level (level count - 1); other tracks
			// use the map's current level.
			if((trackState.tracking)) {
				indexSource = this.callback.getLevelCount();
				indexSource--;
			}
			else
				indexSource = this.callback.getLevel();

			if ((overlappingOverlayIndex < 0) &&
					(! trackState.track.findNearestHit(indexSource, touchRegion, touchLocation)))
				continue;

			//防止触发按钮的时候也触发轨迹事件
			WaypointSlot holder = this.tracks.lastElement();
			// A touch that finishes a point move reports the final position to the listener,
			// clears the selection and does nothing else.
			if(holder.selectionChanged)
			{
				if(holder.selectionChanged) {
					if(holder.listener != null)
					{
						holder.listener.onItemChanged(holder.track, holder.lastIndex);
					}
				}
				holder.selectionChanged = false;
				return true;
			}

			// Touching a track below the top brings it to the end of the list, and only a second
			// touch opens its menu.
			if (trackState != (this.tracks.lastElement())) {

				this.tracks.removeElement(trackState);
				this.tracks.addElement(trackState);
				return true;
			}
			//判断是否点到点

			if (overlappingOverlayIndex == -1 && touchLocation[0] != -1)
				overlappingOverlayIndex =  touchLocation[0];
			if(overlappingOverlayIndex >= 0 && trackState.track.currentIndex != overlappingOverlayIndex)
				trackState.track.currentIndex =  overlappingOverlayIndex;
			if(inSaveMode)
			{
				showTrackMenu(x,y,overlappingOverlayIndex,touchLocation[1]);
			}
			return true;
		}
		return false;
	}


	/**
	 * Marks a point as selected, so that setPosition moves it with the map center until the next
	 * touch commits it.
	 */
	public void setSelectedIndex(int id, int mode, int index) {
		WaypointSlot trackState = this.findTrack(id, mode);

		if (trackState != null) {
			trackState.lastIndex = index;
			trackState.selectionChanged = true;
		}
	}

	/**
	 * Selecting an existing track removes it through setCurrentTrack; addTrack uses this to
	 * replace a track that has the same id and mode.
	 */
	public void selectTrack(int id, int mode) {
		WaypointSlot trackState = this.findTrack(id, mode);
		if (trackState != null)
			this.setCurrentTrack(trackState);
	}
	WaypointSlot pendingTrack=null;//非主线程请求删除的轨迹，延后到主线程删除
	/**
	 * Further tracks queued for removal after pendingTrack was already taken; isEnabled empties
	 * this queue from the front.
	 */
	private final Vector<WaypointSlot> pendingTracks = new Vector<>();
	public void setCurrentTrack(WaypointSlot trackState) {
		// Thread "0" is treated as the main thread, so removal happens at once. Any other thread
		// only parks the track in pendingTrack or pendingTracks, and isEnabled removes it on the
		// next pass.
		if("0".equals(Thread.currentThread().getName()))
		{
			removeTrack(trackState);
		}
		else{
			// A second request from another thread moves the parked track to pendingTracks, so
			// both are removed on the main thread.
			if(pendingTrack!=null){//已经有标点删除了,合并删除
				pendingTracks.addElement(pendingTrack);
			}
			pendingTrack=trackState;
		}
	}

	/**
	 * Stores the value in rowHeight, which setPaint passes to RouteRenderer.drawTrack; unknown ids
	 * are ignored.
	 */
	public void setTrackStartIcon(int id, int mode, int indexOfImage) {
		WaypointSlot trackState = this.findTrack(id, mode);
		if (trackState != null) {
			trackState.rowHeight = indexOfImage;
		}
	}

	/**
	 * Stores the value in maxDistance, which setPaint also passes to drawTrack.
	 */
	public void setTrackEndIcon(int id, int mode, int indexOfImage) {
		WaypointSlot trackState = this.findTrack(id, mode);
		if (trackState != null) {
			trackState.maxDistance = indexOfImage;
		}
	}

	public void setTrackListener(int id, int mode, SessionListener listener) {
		WaypointSlot trackState = this.findTrack(id, mode);
		if (trackState != null) {
			trackState.listener = listener;
		}
	}
	/**
	 * Returns the track node for an id and mode pair, or null when no track matches.
	 */
	@Override
	public Node getLayer(int layerid, int layer) {
		WaypointSlot trackState = this.findTrack(layerid, layer);
		if (trackState != null) {
			return trackState.track;
		}
		return null;
	}
	/**
	 * Sets edit mode. It decides which menu showTrackMenu builds and which level handleTouch tests
	 * against.
	 */
	public void setTrackRecording(int id, int mode, boolean state) {
		WaypointSlot trackState = this.findTrack(id, mode);

		if (trackState != null) {
			trackState.tracking=state;
		}
	}

	/**
	 * The listener may add its own items first. Edit mode offers point and segment editing, and
	 * the other modes offer playback, range, export and delete. The menu is shown even when no
	 * items were added.
	 */
	void showTrackMenu(int screenX, int screenY, int pointIndex, int segmentIndex) {
		WaypointSlot trackState = this.tracks.lastElement();
		MenuItem menu = this.popupMenu.getRootItem();
		menu.clearItems();
		if (trackState.listener != null) {

			trackState.listener.onItemRangeMoved(screenX,screenY,trackState.track, pointIndex, segmentIndex, menu);
		}
		if (trackState.tracking) {
			if (pointIndex >= 0) {

				if (trackState.mode != 2)
					menu.addItemWithAction(CMD_POINT_INFO, GameEngine.getLocalizedString(185), this).tag = new Integer(pointIndex);
				menu.addItemWithAction(CMD_MOVE_POINT, GameEngine.getLocalizedString(809), this).tag = new Integer(pointIndex);
			}
			else if (segmentIndex >= 0) {
				// The touch is projected onto the touched segment, so a point inserted there lies
				// on the line between its two ends.
				IntPoint pt = this.callback.pickObjectAt(screenX, screenY);
				IntPoint segmentStart = trackState.track.getChild(segmentIndex);
				IntPoint segmentEnd = trackState.track.getChild(segmentIndex + 1);
				IntPoint ppt = FileUtil.projectOnSegment( pt.x, pt.y, segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y);
				pt.x = ppt.x;
				pt.y = ppt.y;
				if (trackState.mode != 2) {
					menu.addItemWithAction(CMD_INSERT_POINT, GameEngine.getLocalizedString(810), this).tag = new Pair(new Integer(segmentIndex), pt);
					menu.addItemWithAction(CMD_TRACK_INFO, GameEngine.getLocalizedString(185), this);
				}
			}
			// Area is offered only when the integer setting "STAM" is 1.
			if (GameEngine.getIntSetting("STAM",0) == 1) {
				menu.addItemWithAction(CMD_AREA, GameEngine.getLocalizedString(597), this);
			}
			if (trackState.mode != 2)
				menu.addItemWithAction(CMD_TOGGLE_EDIT, GameEngine.getLocalizedString(812), this);
			else
				menu.addItemWithAction(CMD_DELETE, GameEngine.getLocalizedString(811), this);
		}
		else {
			if (trackState.mode == 1) {
				if (simulating) {
					menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(600), this);
					menu.addItemWithAction(CMD_SPEED_UP, GameEngine.getLocalizedString(814), this);
					menu.addItemWithAction(CMD_SLOW_DOWN, GameEngine.getLocalizedString(815), this);
				} else {
					menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(598), this);
					menu.addItemWithAction(CMD_EXPORT, GameEngine.getLocalizedString(813), this);
					menu.addItemWithAction(CMD_DELETE, GameEngine.getLocalizedString(599), this);
				}

			} else if (trackState.mode != 5) {
				String deleteLabel;
				if (trackState.mode == 0) {
					if (pointIndex >= 0) {
						TrackPoint pt = trackState.track.getChild(pointIndex);
						if (pt.isWaypoint() && ((Waypoint) pt).props != null && trackState.mode != 2)
							menu.addItemWithAction(CMD_POINT_INFO, GameEngine.getLocalizedString(185), this).tag = new Integer(pointIndex);
					}
					if (segmentIndex >= 0 && !trackState.track.getName().equals("") && !trackState.track.getDescription().equals("") && trackState.mode != 2)
						menu.addItemWithAction(CMD_TRACK_INFO, GameEngine.getLocalizedString(185), this);
					MenuItem sub = menu.addItem(-1, GameEngine.getLocalizedString(610) + "...");
					// With no point hit, the range start uses the segment start and CMD_SET_START
					// the segment end: segment 4 gives 4 and 5.
					sub.addItemWithAction(CMD_RANGE_START, GameEngine.getLocalizedString(817), this).tag = new Integer(pointIndex >= 0?pointIndex:segmentIndex);
					sub.addItemWithAction(CMD_SET_START, GameEngine.getLocalizedString(818), this).tag = new Integer(pointIndex >= 0?pointIndex:segmentIndex + 1);
					if (pointIndex >= 0)
						segmentIndex = pointIndex;
					// Reset is offered only when the touched index lies in the current range,
					// lower bound inclusive and upper bound exclusive.
					if (segmentIndex >= trackState.lowerBound && segmentIndex < trackState.upperBound) {
						sub.addItemWithAction(CMD_RESET_RANGE, GameEngine.getLocalizedString(609), this);
					}
					menu.addItemWithAction(CMD_HEIGHTS, trackState.hasLongSpan ? GameEngine.inputState.getHeightOffLabel() : GameEngine.getLocalizedString(820), this);
					if (trackState.track.modified)
						menu.addItemWithAction(CMD_FLAG, GameEngine.getLocalizedString((trackState.showHighlight ? 821 : 822)), this);
					if (trackState.enabled) {
						menu.addItemWithAction(CMD_TOGGLE_EDIT, GameEngine.getLocalizedString(625), this);
					}
					if(trackState.modified&&trackState.label!=null)
						menu.addItemWithAction(CMD_SAVE, GameEngine.getLocalizedString(262), this);
					menu.addItemWithAction(CMD_EXPORT, GameEngine.getLocalizedString(813), this);
					if (GameEngine.getIntSetting("STAM",0) == 1) {
						menu.addItemWithAction(CMD_AREA, GameEngine.getLocalizedString(597), this);
					}
					deleteLabel = GameEngine.getLocalizedString(263);
				} else {
					menu.addItemWithAction(CMD_EXPORT, GameEngine.getLocalizedString(813), this);
					menu.addItemWithAction(CMD_DETACH, GameEngine.getLocalizedString(823), this);
					deleteLabel = GameEngine.getLocalizedString(263);
				}
				menu.addItemWithAction(CMD_DELETE, deleteLabel, this);
			}
			else {
				int testIndex = pointIndex;
				if (testIndex < 0)
					testIndex = segmentIndex + 1;
				trackState.track.getChild(testIndex);
				if (simulating) {
					menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(600), this);
					menu.addItemWithAction(CMD_SPEED_UP, GameEngine.getLocalizedString(601), this);
					menu.addItemWithAction(CMD_SLOW_DOWN, GameEngine.getLocalizedString(602), this);
				} else {
					menu.addItemWithAction(CMD_SIMULATE, GameEngine.getLocalizedString(598), this);
				}
				menu.addItemWithAction(CMD_SET_START, GameEngine.getLocalizedString(816), this).tag = new Integer(pointIndex >= 0?pointIndex:segmentIndex + 1);
				menu.addItemWithAction(CMD_DELETE, GameEngine.getLocalizedString(599), this);
			}

		}

		this.popupMenu.setPositionFrom(new IntPoint(screenX, screenY));
		GameEngine.uiManager.showPopup(this.popupMenu,true);
	}

	/** The listener that the map view hands this layer for its events. */
	app.events.EventHandler eventHandler = null;

	/**
	 * Stores the handler given by the map view; null clears it.
	 */
	public void setListener(app.events.EventHandler handler) {
		this.eventHandler = handler;
	}
}
