/*
 * Shows the current fix as rows of text, then a sky plot of satellite positions when there is
 * room, then a signal bar chart with one labelled bar per satellite. recordTouchTime, throttled by
 * refreshTimer, fills the shared gpsState and invalidates, and drawBackground paints only from
 * that state. favoritesMode, set once in the constructor, decides both which satellite list is
 * drawn and whether gpsState is filled by resolveState or mergeState. The help button copies the
 * coordinates to the clipboard when gpsState holds data.
 */
package app.track3;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.map.ClipboardUtil;
import app.nav.SatelliteInfo;
import app.nav.ViewState;
import app.ui2.BaseDialog;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.RetryTimeout;

import java.util.Vector;

public class GpsScreen extends BaseDialog {
	ViewState gpsState = new ViewState();
	/**
	 * recordTouchTime rereads state only after this timer has expired.
	 */
	RetryTimeout refreshTimer = new RetryTimeout(400, 400);
	final MenuItem helpButton = new MenuItem(GameEngine.getLocalizedString(1123));
	/**
	 * Only the first twelve entries are set, and the draw loop indexes with i % 12, so the
	 * thirteenth satellite reuses the first colour.
	 */
	int[] satelliteColors = new int[16];
	boolean favoritesMode;
	
	public GpsScreen(boolean startPaused) {
		super(GameEngine.getLocalizedString(1124), null);
		this.favoritesMode = startPaused;
		setItem(helpButton);
		GameEngine.getStorage().isOpen();
		 
		satelliteColors[0] = toRgb(200, 72, 72);
		satelliteColors[1] = toRgb(200, 136, 72);
		satelliteColors[2] = toRgb(200, 200, 72);
		satelliteColors[3] = toRgb(136, 200, 72);
		satelliteColors[4] = toRgb(72, 200, 72);
		satelliteColors[5] = toRgb(72, 200, 136);
		satelliteColors[6] = toRgb(72, 200, 200);
		satelliteColors[7] = toRgb(72, 136, 200);
		satelliteColors[8] = toRgb(136, 72, 200);
		satelliteColors[9] = toRgb(200, 72, 200);
		satelliteColors[10] = toRgb(200, 72, 136);
		satelliteColors[11] = toRgb(72, 72, 200);
	}

	@Override
	public boolean canCancel() {
		return true;
	}
	
	/**
	 * Longitude comes first, then latitude, both formatted with SCS (default 0). drawBackground
	 * and the help button both rely on this order.
	 */
	String[] getLabels() {
		String[] labels = {
			GeoFormat.formatDms(gpsState.longitude, GameEngine.getIntSetting("SCS", 0)),
			GeoFormat.formatDms(gpsState.latitude, GameEngine.getIntSetting("SCS", 0))
		};
		return labels;
	}
	
	/**
	 * Packs 8-bit channels into 0xRRGGBB: (200, 72, 72) gives 13107200 + 18432 + 72 = 13125704. A
	 * channel above 255 would spill into the next one.
	 */
	int toRgb(int r, int g, int b) {
		return (r << 16) + (g << 8) + b;
	}
	
	@Override
	public void drawBackground(CanvasPainter painter) {
		super.drawBackground(painter);
		int satelliteX;
		int satelliteY;
		int barHeight;
		int notSeenLine = GameEngine.lineHeight;
		
		// openGpsScreen passes false, so that screen draws pending entries.
		Vector<SatelliteInfo> satellites = favoritesMode ? GameEngine.getStorage().getEntries() : GameEngine.getStorage().getPendingEntries();
		
		int leftOffset1 = notSeenLine;
		int leftOffset2 = bounds.x + leftOffset1;
		int topOffset1 = GameEngine.lineHeight;
		// Rows start two line heights below the view top, and each row advances by 1.25 text
		// lines.
		int topOffset2 = viewBounds.y + topOffset1 * 2;
		int textLineHeight = GameEngine.normalFont.getLineHeight();
		int topOffset = topOffset2, topStep = textLineHeight * 5 / 4;
		int leftOffset = leftOffset2;
		
		painter.setFillColor(0x000000);
		
		painter.setTextStyle(GameEngine.normalFont);
		
		String textLng = GameEngine.getLocalizedString(247);
		String textLat = GameEngine.getLocalizedString(247);
		String textAlt = GameEngine.getLocalizedString(247);
		// Until a refresh sets dirty, all three fields show the same placeholder string.
		if (gpsState.dirty) {
			String[] labels = getLabels();
			textLng = labels[0];
			textLat = labels[1];
			textAlt = gpsState.pageIndex + " m";
		}
		
		// timestamp is in seconds and the clock is in milliseconds. The age is printed in tenths
		// of a second, so a fix 2350 ms old prints 23.
		long delay = System.currentTimeMillis() - gpsState.timestamp * 1000;
		painter.drawTextAligned(GameEngine.getLocalizedString(995) + "：" + DateUtil.formatWithPattern(gpsState.timestamp * 1000, "H:i:s") + "-" + (delay / 100), leftOffset, topOffset, 20);
		topOffset += topStep;
		
		// Drawn one step back after the advance, so altitude shares the time row in the right
		// half.
		painter.drawTextAligned(GameEngine.getLocalizedString(1182) + "：" + textAlt, leftOffset + bounds.width / 2, topOffset - topStep, 20);
		
		painter.drawTextAligned(GameEngine.getLocalizedString(514) + "：" + textLng, leftOffset, topOffset, 20);
		painter.drawTextAligned(GameEngine.getLocalizedString(515) + "：" + textLat, leftOffset + bounds.width / 2, topOffset, 20);
		
		topOffset += topStep;	painter.drawTextAligned(GameEngine.getLocalizedString(1183) + "：" + String.format("%.1f", gpsState.speed) + " km/h", leftOffset, topOffset, 20);
		painter.drawTextAligned(GameEngine.getLocalizedString(542) + "：" + (int) gpsState.bearing + "°", leftOffset + bounds.width / 2, topOffset, 20);
		topOffset += topStep;
		// With a nonzero ratio, accuracy and count share one row. Otherwise hdop and vdop take a
		// row, and count sits beside the SNR sum over the list size one row lower.
		if (gpsState.ratio != 0) {
			painter.drawTextAligned(GameEngine.getLocalizedString(1184) + "：" + FileUtil.formatDecimal(gpsState.ratio, 1) + "m", leftOffset, topOffset, 20);
			painter.drawTextAligned(GameEngine.getLocalizedString(1186) + "：" + gpsState.count, leftOffset + bounds.width / 2, topOffset, 20);
		} else {
			painter.drawTextAligned("hdop：" + gpsState.hdop, leftOffset, topOffset, 20);
			painter.drawTextAligned("vdop：" + gpsState.vdop, leftOffset + bounds.width / 2, topOffset, 20);
			topOffset += topStep;
			painter.drawTextAligned(GameEngine.getLocalizedString(1186) + "：" + gpsState.count, leftOffset, topOffset, 20);
			int totalSnr = 0;
			for (int i = 0; i < satellites.size(); i++) {
				SatelliteInfo satellite = satellites.get(i);
				totalSnr += satellite.snr;
			}
			painter.drawTextAligned("Snrs：" + totalSnr + "/" + satellites.size(), leftOffset + bounds.width / 2, topOffset, 20);
		}

		topOffset += topStep + notSeenLine * 2;
		
		painter.setFillColor(0x000000);
		int barMaxHeight = GameEngine.lineHeight * 6;
		int barLimit = getWidth() * 8 / 10;
		// Despite its name, this is the vertical space left for the sky plot after the title rows,
		// the bar chart and a margin of eight line heights.
		int barWidth = getHeight() - (topOffset - bounds.y) - barMaxHeight - GameEngine.lineHeight * 8;
		FontCache normalFont = FontCache.obtain(0, 0, 32);
		painter.setTextStyle(normalFont);
		int fontSize = normalFont.getLineHeight();
		int skyRadius = 0;
		int skyChatX = 0;
		int skyChatY = 0;
		int skyArrowW = 4;
		int skyCharW;
		// The sky plot is drawn only when over 16 line heights remain, with its diameter capped at
		// 80% of the width. With lineHeight 10 and width 480 the cap is 384: 500 left gives
		// skyRadius 192, 300 gives 150, and 150 draws no plot.
		if (barWidth > GameEngine.lineHeight * 16) {
			skyRadius = (barWidth <= barLimit ? barWidth : barLimit) / 2;
			skyChatX = bounds.getCenterX();
			skyChatY = topOffset + skyRadius;
			// 绘制天空第一圈，0度
			painter.setFillColor(0x000000);
			painter.drawArc(skyChatX - skyRadius, skyChatY - skyRadius, skyRadius * 2, skyRadius * 2, 0, 360);
			// 绘制天空第二圈，45度
			painter.drawArc(skyChatX - skyRadius / 2, skyChatY - skyRadius / 2, skyRadius, skyRadius, 0, 360);
			// 四个方位字母的底框都按N的宽度绘制
			skyCharW = normalFont.charWidth('N') + skyArrowW;
			// 绘制N
			painter.setFillColor(0xFFFFFF);	painter.fillRect(skyChatX - skyCharW / 2, skyChatY - skyRadius - fontSize / 2, skyCharW, fontSize);
			painter.setFillColor(0x000000);	painter.drawChar('N', skyChatX, skyChatY - skyRadius - fontSize / 2, 17);
			// 绘制E
			painter.setFillColor(0xFFFFFF);	painter.fillRect(skyChatX + skyRadius - skyCharW / 2, skyChatY - fontSize / 2, skyCharW, fontSize);
			painter.setFillColor(0x000000);	painter.drawChar('E', skyChatX + skyRadius, skyChatY - fontSize / 2, 17);
			// 绘制S
			painter.setFillColor(0xFFFFFF);	painter.fillRect(skyChatX - skyCharW / 2, skyChatY + skyRadius - fontSize / 2, skyCharW, fontSize);
			painter.setFillColor(0x000000);	painter.drawChar('S', skyChatX, skyChatY + skyRadius - fontSize / 2, 17);
			// 绘制W
			painter.setFillColor(0xFFFFFF);	painter.fillRect(skyChatX - skyRadius - skyCharW / 2, skyChatY - fontSize / 2, skyCharW, fontSize);
			painter.setFillColor(0x000000);	painter.drawChar('W', skyChatX - skyRadius, skyChatY - fontSize / 2, 17);
		}
		int chartBarHeight = 0;
		int barOriginY = topOffset;
		int barOriginX = bounds.x;
		// With a sky plot, the bar chart starts below its diameter plus two line heights; without
		// one, it starts right at topOffset. barOriginY is the bars' baseline.
		int step = skyRadius != 0 ? skyRadius * 2 : 0;
		chartBarHeight = step != 0 ? (step + GameEngine.lineHeight * 2) : 0;
		barOriginY += chartBarHeight + barMaxHeight;
		// Each satellite gets an equal slice of the width. An empty list falls back to fontHeight,
		// so nothing is divided by zero.
		int deltaX = (satellites.size() == 0) ? GameEngine.fontHeight : bounds.width / satellites.size();
		SatelliteInfo satellite;
		int elevation;
		painter.setFillColor(0x000000);
		// The frame is barMaxHeight tall, with a guide line at half height.
		painter.drawRect(barOriginX, barOriginY - barMaxHeight, bounds.width, barMaxHeight);
		painter.drawLine(barOriginX, barOriginY - barMaxHeight / 2, barOriginX + bounds.width, barOriginY - barMaxHeight / 2);
		boolean has = false;
		int rad = 0;
		painter.setTextStyle(GameEngine.fontOutline);
		
		for (int i = 0; i < satellites.size(); i++) {
			satellite = satellites.get(i);
			elevation = satellite.elevation;
			// Elevation 90 maps to the centre and 0 to the rim; with skyRadius 150, elevation 45
			// gives 75. Azimuth 0 points straight up (negative y) and 90 points right, matching
			// the N and E labels.
			rad = skyRadius * (90 - elevation) / 90;
			double azimuth = satellite.azimuth * Math.PI / 180;
			satelliteX = (int) (rad * Math.sin(azimuth));
			satelliteY = -(int) (rad * Math.cos(azimuth));
			// Bar height scales SNR against 60: SNR 30 fills half the frame, and above 60 the bar
			// rises past it.
			barHeight = barMaxHeight * satellite.snr / 60;
			// The marker half-size becomes half the font height, replacing the 4 used for the
			// letter boxes.
			skyArrowW = fontSize / 2;

			// 最近10秒内出现过的卫星用彩色显示
			has = GameEngine.startTime - satellite.lastSeen < 10000;
			
			// Satellites not seen lately get an outline with a white fill inset by one pixel;
			// recent ones get a solid bar in their colour.
			if (!has) {
				painter.setFillColor(0x000000);
				painter.drawRect(barOriginX + (deltaX * i), barOriginY - barHeight, deltaX - 1, barHeight);
				painter.setFillColor(0xFFFFFF);
				painter.fillRect(barOriginX + (deltaX * i) + 1, barOriginY - barHeight + 1, deltaX - 3, barHeight - 2);
			} else {
				painter.setFillColor(satelliteColors[i % 12]);
				painter.fillRect(barOriginX + (deltaX * i), barOriginY - barHeight, deltaX - 1, barHeight);
			}
			if (!has) {
				painter.setFillColor(0xFFFFFF);
			} else {
				painter.setFillColor(satelliteColors[i % 12]);
			}
			
			// The symbol is stored on the satellite, so the range test runs once per object. prn
			// 33–64 gives 'L', 201–299 'B', 301–399 'A', and anything else 'P'. The outer bounds
			// are exclusive, so prn 200 or 300 gives 'P'.
			if (satellite.symbol == 0) {
				if (satellite.prn >= 33 && satellite.prn <= 64) {
					satellite.symbol = 'L';
				} else if (satellite.prn > 200 && satellite.prn < 300) {
					satellite.symbol = 'B';
				} else if (satellite.prn > 300 && satellite.prn < 400) {
					satellite.symbol = 'A';
				} else {
					satellite.symbol = 'P';
				}
			}
			// 'P' draws a circle and the other symbols a ShapeTable polygon, each in a box twice
			// skyArrowW wide around the position; satellites not seen lately also get an outline
			// in a second colour.
			if (skyRadius > 0) {
				switch (satellite.symbol) {
					case 'P':
						painter.fillArc(skyChatX + satelliteX - skyArrowW, skyChatY + satelliteY - skyArrowW, skyArrowW * 2, skyArrowW * 2, 0, 360);
						if (!has) {
							painter.setFillColor(0x008080);
							painter.drawArc(skyChatX + satelliteX - skyArrowW, skyChatY + satelliteY - skyArrowW, skyArrowW * 2, skyArrowW * 2, 0, 360);
						}
						break;
					case 'L':
						int L_r = skyArrowW * 2;
						int[][] points_l = ShapeTable.buildArrow(skyChatX + satelliteX - skyArrowW, skyChatY + satelliteY - skyArrowW, L_r);
						painter.fillPolygon(points_l[0], points_l[1], points_l[0].length);
						if (!has) {
							painter.setFillColor(0x008080);
							PathDrawer.drawPolyline(painter, points_l, points_l[0].length, 1);
						}
						break;
					case 'B':
						int B_r = skyArrowW * 2;
						int[][] points_b = ShapeTable.buildMarker(skyChatX + satelliteX - skyArrowW, skyChatY + satelliteY - skyArrowW, B_r);
						painter.fillPolygon(points_b[0], points_b[1], points_b[0].length);
						if (!has) {
							painter.setFillColor(0x008080);
							PathDrawer.drawPolyline(painter, points_b, points_b[0].length, 1);
						}
						break;
					case 'A':
						int A_r = skyArrowW * 2;
						int[][] points_a = ShapeTable.buildCompass(skyChatX + satelliteX - skyArrowW, skyChatY + satelliteY - skyArrowW, A_r);
						painter.fillPolygon(points_a[0], points_a[1], points_a[0].length);
						if (!has) {
							painter.setFillColor(0x008080);
							PathDrawer.drawPolyline(painter, points_a, points_a[0].length, 1);
						}
						break;
				}
			}
			painter.setFillColor(0x000000);			
			if (skyRadius > 0) {
				painter.drawTextAligned(String.valueOf(satellite.prn), skyChatX + satelliteX, skyChatY + satelliteY + skyArrowW, 17);
			}
			// The char cast makes + concatenate rather than add, so symbol 'B' with prn 220 gives
			// "B220".
			String sname = (char) satellite.symbol + String.valueOf(satellite.prn);
			int tx = 0, ty = 0;
			int sy = barOriginY + GameEngine.lineHeight;
			// The label is drawn rotated 270 degrees, so its measured width is added to y to keep
			// it below the baseline; x is the slot centre shifted left by a quarter line.
			ty = GameEngine.fontOutline.measureString(sname) + sy;
			tx = barOriginX + (deltaX * i) + deltaX / 2 - GameEngine.fontOutline.getLineHeight() / 4;

			PathDrawer.drawText(painter, sname, 0, 0, 0, tx, ty, 20, 270.0F);
		}
		painter.setFillColor(0x000000);
		// The closing baseline spans the sky diameter, so without a sky plot it has zero length.
		painter.drawLine(barOriginX, barOriginY, barOriginX + skyRadius * 2, barOriginY);
	}
	
	@Override
	public void recordTouchTime() {
		// Clears dirty before refilling, so the placeholders stay until resolveState or mergeState
		// sets it again. super is called whether or not the timer expired.
		if (refreshTimer.isExpired()) {
			if (GameEngine.getStorage().isOpen()) {
				long oldTimestamp = gpsState.timestamp;
				gpsState.dirty = false;
				if (favoritesMode) {
					GameEngine.getStorage().resolveState(gpsState);

				} else {
					GameEngine.getStorage().mergeState(gpsState);
				}
				// 重画界面
				invalidate();
			}
		}
		super.recordTouchTime();
	}
	
	@Override
	public void onEvent(NamedItem source) {
		if (source == null) {
			return;
		}
		
		// With data, copies both labelled coordinates plus a suffix to the clipboard and shows one
		// toast; without data, it shows only a different toast.
		if (source == helpButton) {
			int help_step;
			String[] tile;
			if (gpsState.dirty) {
				tile = getLabels();
				ClipboardUtil.copyToClipboard(GameEngine.getLocalizedString(514) + "：" + tile[0] + " " + GameEngine.getLocalizedString(515) + "：" + tile[1] + "(" + GameEngine.getLocalizedString(98) + ")");
				help_step = 246;
			} else {
				help_step = 1125;
			}
			FileUtil.showToast(
				GameEngine.getLocalizedString(help_step));
		} else {
			super.onEvent(source);
		}
	}

	@Override
	public void onButtonPressed(int button, boolean downPressed) {
		// With one item, or on release, the first item is selected. With exactly two items on a
		// press, the second is selected. With more, only buttons 48 and 32 switch to browseMode 1
		// and lay out again. super always gets the press.
		if (content.getRootItem().getItemCount() > 0) {
			ItemListView list = null;
			MenuItem item = null;
			if (content.getRootItem().getItemCount() == 1 || !downPressed) {
				list = content;
				item = list.getRootItem().getItem(0);
				list.selectItem(item);
			} else if (content.getRootItem().getItemCount() == 2) {
				list = content;
				item = list.getRootItem().getItem(1);
				list.selectItem(item);
			} else if (button == 48 || button == 32) {
				list = content;
				list.browseMode = 1;
				list.layoutForMode(this, button);
			}
		}
		super.onButtonPressed(button, downPressed);
	}
}
