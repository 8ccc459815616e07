/*
 * Draws a translucent status overlay. In dual mode it puts a two-row statistics table at the top,
 * with the remaining route above and the recorded track below. When not idle it draws a status
 * line of separated segments in the bottom row. drawBackground gathers the values from
 * GameEngine's managers on each frame and drawTable lays out the table. drawSegment and
 * drawTextSegment place the segments left to right, each returning the width it used so the caller
 * can advance its x position. The weather ViewState is refilled from storage on each frame, and
 * the converted map-centre coordinates are cached between frames.
 */
package app.ui3;

import app.GameEngine;
import app.GeoPoint;
import app.chart.RouteLayer;
import app.chat2.AlertCallback;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.geo.mark.NavigationEngine;
import app.map4.Track;
import app.nav.ViewState;
import app.ui2.Button2;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import terrain.hillshade.HillshadeCache;
import ui.dialog.ProgressDialog;

public class InfoOverlay extends PanelView {
	final int darkTextColor=0x404040;
	final int lightTextColor=0xafafff;
	public int rowHeight;
	public FontCache font;
	int columnWidth;
	int bottomOffset;
	final int zeroValue=0;
	/**
	 * Keys passed to GameEngine.getLocalizedString for the table captions; keyRow2 is used only in
	 * the recorded-track row.
	 */
	final int keyRow4=996;
	final int keyRow5=997;
	final int keyRow0=776;
	final int keyRow3=994;
	final int keyRow2=731;
	final int keyRow1=998;
	boolean pending;
	Button2        ignoredButton=null;
	BitmapHolder iconA=null;
	BitmapHolder iconB=null;
	/**
	 * Raw map-centre coordinates from the last conversion; a frame whose centre equals them reuses
	 * displayA and displayB instead of converting again.
	 */
	int cachedA=zeroValue;
	int cachedB=zeroValue;
	int valueTextColor=0x999900;
	float displayA=zeroValue;
	float displayB=zeroValue;
	
	
	/**
	 * Reused on every frame; in the non-idle path getStorage().fillState overwrites it after the
	 * temperature has been read, so the temperature shown is the one left by the previous frame.
	 */
	ViewState weather=new ViewState();
	MenuItem buttonRefresh=null;
	MenuItem buttonNavigate=null;
	MenuItem buttonSettings=null;
	MenuItem buttonStop=null;
	MenuItem buttonClear=null;
	/**
	 * Both flags start from saved settings, defaulting to on; setDualLayout later overrides
	 * dualLayout in memory.
	 */
	boolean dualLayout=GameEngine.getIntSetting("DTCPV",1)==1;;
	boolean dcamEnabled=GameEngine.getIntSetting("DCAM",1)==1;
	
	public InfoOverlay(boolean a) {
		super("");
		
		font=GameEngine.fontSelectedOutline;
			// With a small-font line height of 20, rowHeight is 30 and bottomOffset 45;
			// bottomOffset is both the table's row pitch and the height of the strip left unfilled
			// when no route is active.
			rowHeight=GameEngine.smallFont.getLineHeight() * 3 / 2;
			columnWidth=GameEngine.lineHeight / 3;
			bottomOffset=rowHeight * 3 / 2;
			pending=false;
			modal=false;
			selectable=false;
	}

	/**
	 * Confirming stops audio playback before restarting storage, while cancelling only shows the
	 * current input-state message; the other confirmation helpers follow the same pattern with
	 * their own message key and action.
	 */
	void showRestartDialog() {
		AlertCallback ah=new AlertCallback() {
			@Override
			public void onShow() {}
			@Override
			public void onConfirm() {
	            GameEngine.getAudioManager().stopPlayback();
				GameEngine.getStorage().restart();
			}
			@Override
			public void onCancel() {
				GameEngine.showMessage(GameEngine.inputState
					.getMessage());
			}
		};
		ProgressDialog.createDialog(
			GameEngine.getLocalizedString(43),
			GameEngine.getLocalizedString(1600),
			0,5000,ah,GameEngine
				.getLocalizedString(423));
	}

	/**
	 * Looks up the tracker by its class in the resource cache and stops it directly, without a
	 * confirmation dialog.
	 */
	void stopTrackingAction() {
		// the position-sharing module that HandlerRegistry attaches
		((app.tracking.LocationTracker)GameEngine.getResourceCache().get(app.tracking.LocationTracker.class))
				.stopTracking();
	}

	public void setDualLayout(boolean a) {
		dualLayout=a;
	}

	void confirmClearRoute() {
		AlertCallback ah=new AlertCallback() {
			@Override
			public void onConfirm() {
				GameEngine.getNetworkManager().clearRoute();
			}
			@Override
			public void onShow() {}

			@Override
			public void onCancel() {
				GameEngine.showMessage(GameEngine.inputState
					.getMessage());
			}
		};
		ProgressDialog.createDialog(
			GameEngine.getLocalizedString(43),
			GameEngine.getLocalizedString(1654),
			0,5000,ah,GameEngine
				.getLocalizedString(423));
	}

	void confirmSaveState() {
		AlertCallback ah=new AlertCallback() {
			@Override
			public void onConfirm() {
				GameEngine.uiManager.saveState();
			}
			@Override
			public void onShow() {}
			@Override
			public void onCancel() {
				GameEngine.showMessage(GameEngine.inputState
					.getMessage());
			}
		};
		ProgressDialog.createDialog(
			GameEngine.getLocalizedString(43),
			GameEngine.getLocalizedString(1601),
			0,5000,ah,GameEngine
				.getLocalizedString(423));
	}

	@Override
	public void drawBackground(CanvasPainter painter) {
		// Nothing is drawn while hidden, and a modal overlay is skipped while the engine is idle.
		if(!isVisible2()) return;
		if(modal&&GameEngine.isIdle()) return;
		painter.saveCanvas();
		try {
			painter.setTextStyle(font);
			final int lh=font.getLineHeight();
			boolean idle=GameEngine.isIdle();
			boolean dark=GameEngine.renderState
					.isZero();
			// Opacity settings use a 0 to 10 scale, with a separate key while idle: the default 5
			// gives 5*256/10 = 128, and 10 gives 256, which is capped to 255; zero leaves bgColor
			// at 0 and skips the fill.
			int alpha=Math.min(255,(idle ? GameEngine
					.getIntSetting("MCPAI",0)
					: GameEngine
							.getIntSetting("MCPA",5)) * 256 / 10);
			// The alpha goes into the top byte, over a base colour picked by renderState.isZero().
			int bgColor=alpha > 0 ? (dark
					? 0xffffff
					: 0)
					| alpha << 24 : 0;

			boolean dual=isDualMode();
			if(dual) {
				int local5=bounds.x;
				int halfColumn=columnWidth / 2;
				String[] languages=GameEngine.languages;

				if(alpha!=0) {
					painter.setFillColor(bgColor);
					// Without a route the first table row is empty, so the fill starts one
					// bottomOffset below the top.
					if(!GameEngine.getNetworkManager().hasRoute()) {
						final int bo=bottomOffset;
						painter.fillRect(bounds.x,bounds.y+bo,bounds.width,bounds.height-bo);
					} else {
						painter.fillRect(bounds.x,bounds.y,
								bounds.width,bounds.height);
					} 
				}

				int ck=GameEngine.renderState
						.isZero() ? 0xd06060 : 0xc000fa9a;
				int cw=GameEngine.renderState
						.isZero() ? 0x202020 : 0xffffff;
				int cg=GameEngine.renderState
						.isZero() ? 0x8000 : 0xc000;

				// Two rows of five columns, where each values slot holds a value and unit pair;
				// drawTable skips slots left null, which are column 2 of the route row and the
				// whole route row when there is no route.
				String[][] names=new String[2][5];
				String[][][] values=new String[2][5][2];
				// Column 2 uses cg in both rows; every other column uses its row's colour.
				int[][] VALUE_TEXT_COLORS={
						{ck,ck,cg,ck,ck},
						{cw,cw,cg,cw,cw},
					};

				// remaining part of the active route
				if(GameEngine.getNetworkManager()
						.hasRoute()) {
					RouteLayer layer=NavigationEngine.getInstance().guide;
					// The route is measured from the track's anchor to the start marker, falling
					// back to the last point when there is no marker (-1) or the anchor is already
					// past it; with 10 points, anchor 7 and marker 5, the range is 7 to 9.
					int trackEnd=layer.getStartMarkerIndex();
					if(trackEnd==-1) {
						trackEnd=layer.track.count() - 1;
					}
					if(layer.track.anchorIndex>trackEnd) {
						trackEnd=layer.track.count() - 1;
					}
					double val=layer.track.lengthBetween(
						layer.track.anchorIndex,
					trackEnd);
					int val1=layer.track.sumDistance(
						layer.track.anchorIndex,
					trackEnd);
					int[] stats=
						layer.track.stats(layer.track.anchorIndex,
					trackEnd);
					names[0][0]=GameEngine
							.getLocalizedString(keyRow0);
					// The format helpers return a String[] that replaces the whole slot, carrying
					// value and unit together; the time slot instead gets its unit set by hand.
					values[0][0]=FileUtil.formatDecimalParts(val,true);
					names[0][1]=GameEngine.getLocalizedString(keyRow1);
					values[0][1][0]=DateUtil
							.formatMinutesSeconds(val1);
					values[0][1][1]="m";
					names[0][3]=GameEngine
							.getLocalizedString(keyRow3);
					values[0][3]=FileUtil
							.formatIntParts(stats[0],true);
					names[0][4]=GameEngine
							.getLocalizedString(keyRow4);
					values[0][4]=FileUtil
						.formatIntParts(stats[1],true);
				}

				// the recorded track
				Track track=GameEngine.getAudioManager()
						.getCurrentTrack();
				// The recorded track is measured over all of its points, from 0 to count-1.
				int[] stats=track.stats(0,track.count() - 1);
				names[1][0]=GameEngine.getLocalizedString(keyRow0);
				values[1][0]=FileUtil.formatDecimalParts(
						track.totalLength(),true);

				int val1=
					track.sumDistance(0,track.count() - 1);
				names[1][1]=GameEngine.getLocalizedString(keyRow1);
				values[1][1][0]=DateUtil
				.formatMinutesSeconds(val1);
				values[1][1][1]="";

				// shown under label 731, the altitude
				int altitude=GameEngine.getStorage()
								.getAltitude();
				names[1][2]=GameEngine.getLocalizedString(keyRow2);
				values[1][2]=FileUtil.formatIntParts(
						altitude,true);
				names[1][3]=GameEngine.getLocalizedString(keyRow3);
				values[1][3]=FileUtil.formatIntParts(
						stats[0],true);
				names[1][4]=GameEngine.getLocalizedString(keyRow4);
				values[1][4]=FileUtil.formatIntParts(
						stats[1],true);

				drawTable(painter,names,values,
						VALUE_TEXT_COLORS,0,bounds.y,
						bounds.width,bottomOffset);
			}

			// Vertical position that centres one text line in the last rowHeight of the bounds.
			int yPox=bounds.y+bounds.height
				-rowHeight / 2-lh / 2;

			if(!idle) {
				painter.setTextStyle(font);
				int xPos=bounds.x;
				String text=GameEngine.getNetworkManager().getStatusText();
				// A segment's returned width includes its leading separator, so adding it to xPos
				// starts the next segment right after.
				int sepWidth=font.measureString(" | ");
				if(text!=null&&!text.equals("")) {
					xPos+=drawSegment(painter,text,xPos,yPox,sepWidth);
				}
				// 100 stands for an unknown temperature
				int temperature;
				if(GameEngine.getStorage().isOpen()) {
					temperature=weather.temperature;
				} else {
					temperature=100;
				}
				if(temperature==100) {
					temperature=GameEngine.sensors.getTemperature();
				}
				if(temperature!=100) {
					// Fahrenheit is rounded after conversion, so 20 becomes round(68.0) = 68.
					xPos+=drawSegment(painter,
							GameEngine.unitSystem==1 ? (int)Math.round(temperature * 1.8 + 32.0) + "\u2109"
									: String.valueOf(temperature) + "\u2103",
							xPos,yPox,sepWidth);
				}
				if(GameEngine.getStorage().isOpen()) {
					GameEngine.getStorage().fillState(weather);
					// A stale reading shows only message 1598; fresh data is listed only once it
					// is loaded, marked dirty and has a non-zero altitude, and otherwise message
					// 1599 is shown.
					if(GameEngine.getStorage().isStale()) {
						drawSegment(painter,GameEngine.getLocalizedString(1598),xPos,yPox,sepWidth);
					} else if(GameEngine.getStorage().isDataLoaded()
							&& weather.dirty && weather.altitude!=0) {
						if(dcamEnabled) {
							xPos+=drawSegment(painter,GeoFormat.formatCoordinate(weather.latitude,
									GameEngine.getIntSetting("SCS",0)),xPos,yPox,sepWidth);
							xPos+=drawSegment(painter,GeoFormat.formatCoordinate(weather.longitude,
									GameEngine.getIntSetting("SCS",0)),xPos,yPox,sepWidth);
						}
						// In dual mode the altitude is already in the table, so it is not repeated
						// here.
						if(!dual) {
							xPos+=drawSegment(painter,weather.altitude + "m",xPos,yPox,sepWidth);
						}
						xPos+=drawSegment(painter,(int)(weather.speed + 0.5) + "km/h",xPos,yPox,sepWidth);
						// Shows ±ratio in metres when ratio exceeds 0.1, and hdop with one decimal
						// otherwise.
						xPos+=weather.ratio > 0.1
								? drawSegment(painter,"\u00b1" + FileUtil.formatFixed(weather.ratio,1) + "m",
										xPos,yPox,sepWidth)
								: drawSegment(painter,FileUtil.formatFixed(weather.hdop,1),xPos,yPox,sepWidth);
						// This is the last segment, so its width is not added to xPos.
						if(weather.count > 0) {
							drawSegment(painter,weather.count + "*",xPos,yPox,sepWidth);
						}
					} else {
						drawSegment(painter,GameEngine.getLocalizedString(1599),xPos,yPox,sepWidth);
					}
				} else {
					// Without open storage the line shows the map centre instead of storage
					// readings.
					GeoPoint center=GameEngine.getNetworkManager().getCenter();
					// recompute the displayed coordinates only when the map centre moved
					if(cachedA!=center.x||cachedB!=center.y) {
						cachedA=center.x;
						cachedB=center.y;
						// convert changes center in place, and the integer divisions drop the last
						// two digits before scaling: 5512345 becomes 5512300 and then 55.123.
						center.convert((byte)1);
						displayA=center.x / 100 * 100 / 100000.0F;
						displayB=center.y / 100 * 100 / 100000.0F;
					}
					xPos+=drawSegment(painter,GeoFormat.formatDegrees(displayA,
							GameEngine.getIntSetting("SCS",0),true),xPos,yPox,sepWidth);
					xPos+=drawSegment(painter,GeoFormat.formatDegrees(displayB,
							GameEngine.getIntSetting("SCS",0),true),xPos,yPox,sepWidth);
					Integer elevation=HillshadeCache.getElevation(GameEngine.getNetworkManager().getMapSource(),
							center.x,center.y,center.coordState);
					// Elevation is drawn only when the hillshade cache returns a value for the
					// centre.
					if(elevation!=null) {
						drawSegment(painter,elevation + "m",xPos,yPox,sepWidth);
					}
				}
			} else if(GameEngine.getStorage().isOpen()
					&& !GameEngine.getStorage().isDataLoaded()) {
				painter.setTextStyle(font);
				int xPos=bounds.x;
				String text=GameEngine.getNetworkManager().getStatusText();
				int sepWidth=font.measureString(" | ");
				if(text!=null&&!text.equals("")) {
					xPos+=drawSegment(painter,text,xPos,yPox,sepWidth);
				}
				int temperature=weather.temperature;
				if(temperature==100) {
					temperature=GameEngine.sensors.getTemperature();
				}
				int end=temperature!=100
						? xPos + drawSegment(painter,
								GameEngine.unitSystem==1 ? (int)Math.round(temperature * 1.8 + 32.0) + "\u2109"
										: String.valueOf(temperature) + "\u2103",
								xPos,yPox,sepWidth)
						: xPos;
				drawSegment(painter,GameEngine.getStorage().isStale()
						? GameEngine.getLocalizedString(1598)
						: GameEngine.getLocalizedString(1599),end,yPox,sepWidth);
			}
		} catch(Exception e)
		{
			// Any failure while gathering or drawing is logged, so the canvas is still restored
			// and the base panel still draws.
			GameEngine.logException(e);
		}
		painter.restoreCanvas();
		super.drawBackground(painter);
	}

	public boolean isDualMode() {
		// Dual mode needs both a current track and the layout flag.
		return GameEngine.getAudioManager().hasTrack()&&dualLayout;
	}

	public boolean getDualLayout() {
	return dualLayout;
	}
	@Override
	public boolean isAbove(int x,
			int y) {
		// The parent is still consulted, but this overlay always reports false.
		getParentView().isAbove(x,y);
		return false;
	}
	@Override
	public void onEvent(NamedItem button) {
		// Buttons are matched by reference, and ignoredButton is excluded before any comparison.
		if(button!=ignoredButton) {
			if(button==buttonRefresh) {
				confirmResetAction();
			} else if(button==buttonSettings) {
				showRestartDialog();
			} else if(button==buttonNavigate) {
				confirmSaveState();
			} else if(button==buttonStop) {
				stopTrackingAction();
			} else if(button==buttonClear) {
				confirmClearRoute();
			}
		}
	}
	@Override
	public void setBounds(int x,int y,int width,int height) {
		super.setBounds(x,y,width,height);

	int val=GameEngine.fontOutline.getLineHeight()/4;
	int top=bounds.y;
	int half=GameEngine.fontSelectedLarge.getLineHeight()/2;
	}

	void confirmResetAction() {
		AlertCallback ah=new AlertCallback() {
			@Override
			public void onConfirm() {
				GameEngine.getAudioManager().getCurrentTrack()
					.clear();
			}
			@Override
			public void onShow() {}

			@Override
			public void onCancel() {
				GameEngine.showMessage(GameEngine.inputState
					.getMessage());
			}
		};

		ProgressDialog.createDialog(
			GameEngine.getLocalizedString(43),
			GameEngine.getLocalizedString(1126),
			0,5000,ah,GameEngine.getLocalizedString(
			423));

	}
	public int computeRowSpan() {
		// Four row heights in dual mode, one otherwise.
		return rowHeight*(isDualMode()?4:1);
	}

// Draws the statistics table: captions above, values in the middle, units to the right of the values.
void drawTable(CanvasPainter painter,String[][] names,String[][][] values,int[][] colors,int _x,int _y,int w,int rowHeight) {
	FontCache fontL=GameEngine.fontSelectedLarge;
	FontCache fontS=GameEngine.fontOutline;
	
	// A quarter of the small font's line height sets the layout: captions sit one quarter down,
	// values five quarters down, and units one large-font line below the values; each row is then
	// shifted by the rowHeight parameter, which shadows the field.
	int val=fontS.getLineHeight()/4;
	int captionY=_y+val*1;
	int valueY=_y+val*5;
	int unitY=valueY+fontL.getLineHeight();
	// Columns share w evenly: with w = 500 and five names each column is 100 wide, and column 2 is
	// centred at _x + 250.
	int columnWidth=w/names[0].length;

		painter.setTextStyle(fontL);
		
	for(int row=0; row<names.length; row++) {
		int y=rowHeight*row+valueY;
		for(int i=0; i<names[0].length; i++) {
			// Values are drawn first in the large font, and a slot with no value text is skipped.
			if(values[row][i][0]==null)
				continue;
			painter.setFillColor(colors[row][i]);
			painter.
			drawTextWithOptions(
				values[row][i][0],
				 _x + columnWidth * i + columnWidth/2, 
				 y,
				 17,
				 0.0F,true,GameEngine.lineHeight/2);
		}
	}
	painter.setFillColor(valueTextColor);
	painter.setStrokeColor(GameEngine.renderState
		.isZero() ? 0x80c0c0c0 : Integer.MIN_VALUE);
	painter.setTextStyle(fontS);
		for(int row=0; row<names.length; row++) {
		int y=rowHeight*row+captionY;
		for(int i=0; i<names[0].length; i++) {
			if(names[row][i]==null)
				continue;
			// Captions are hidden while idle, leaving only values and units.
			if(GameEngine.isIdle()) continue;
			int x1=_x + columnWidth * i
					+ columnWidth / 2;
			painter.
			drawTextWithOptions(names[row][i], x1, y,17,
				0.0F,false,GameEngine.lineHeight/2);
		}
	}
	for(int row=0; row<names.length; row++) {
		int y=rowHeight*row+unitY;
		for(int i=0; i<names[0].length; i++) {
			String[] pair=values[row][i];
			String unit=pair[1];
			if(unit==null)
				continue;
			// The unit sits to the right of its value, at the column centre plus half the value's
			// large-font width plus val.
			painter.
			drawTextWithOptions(
				unit,
 					 _x + columnWidth * i + columnWidth/2+fontL.measureString(pair[0]) / 2+val,  
						y,
					 36,
					 0.0F,false,GameEngine.lineHeight/2);
		}
	}
}

int drawSegment(
CanvasPainter painter,String text, int xPos, int yPos, int sepWidth) {
	// Status segments always get a leading separator and a fill colour chosen by
	// renderState.isZero().
	return drawTextSegment(painter,text,xPos,yPos,sepWidth,true,GameEngine.renderState
		.isZero() ? 0x8000: 0xc000);
}

// Draws one status segment, optionally preceded by a " | " separator; returns the width used.
int drawTextSegment(CanvasPainter painter,String text,int xPos,int yPos,int sepWidth,boolean separator,int color) {
	int end;
	// Empty or null text draws nothing and returns 0, so callers can add the result
	// unconditionally.
	if(text!=null&&!text.equals("")) {
		if(separator) {
			painter.setFillColor(0x604060);
			painter.drawString(" | ",xPos,yPos,20);
		} else {
			// Without a separator, only half the separator width is kept as indent.
			sepWidth/=2;
		}
		int textX=sepWidth+xPos;
		// Outline thickness scales with the current style's line height: a 20-pixel line gives
		// 20/10+1 = 3.
		PathDrawer.drawOutlinedText(painter,text,GameEngine.renderState
			.isZero() ? 0xa0ffffff : Integer.MIN_VALUE,color,
			painter.getTextStyle().getLineHeight()/10+1,textX,yPos,20);
		// Width is measured with this overlay's font, so the result is sepWidth plus the text
		// width, relative to xPos.
		end=textX+font.measureString(text);
	} else {
		end=xPos;
	}
	return end-xPos;
}

}
