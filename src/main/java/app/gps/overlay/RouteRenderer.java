/*
 * Draws a GPS track onto a map canvas, and draws a scaled track thumbnail into a box. drawTrack
 * first picks the line width and color from explicit arguments or from settings keyed by a
 * render-level prefix. It then asks the track for the index segments visible in the view and turns
 * each segment into a RouteOverlay while collecting markers and value labels. Afterwards it paints
 * markers, then labels, connector lines and the start and end images, in that order.
 * computeLabelBox places a text box beside a point, and speedToColor turns a speed into a hue;
 * both drawing methods use speedToColor.
 */
package app.gps.overlay;

import app.GameEngine;
import app.GeoPoint;
import config.MapColors;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.map4.MapView3;
import app.map4.Track;
import app.geo.mark.MapOptions;
import app.poi.SceneHost;
import map.overlay.RouteOverlay;
import app.util.ColorConverter;
import app.util.DoubleRect;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.MathUtils;
import app.util.TrackPoint;
import app.util.Waypoint;

import java.util.Vector;

public class RouteRenderer {
	/**
	 * Shared by every call; markers are drawn 2*markerRadius wide, and hit areas use the same
	 * size.
	 */
	static int markerRadius = GameEngine.lineHeight*4/5;
	static BitmapHolder redCircleImage = GameEngine.getCachedImage("/res/red_circle.png");
	static BitmapHolder greenCircleImage = GameEngine.getCachedImage("/res/green_circle.png");
	static BitmapHolder gpsDotImage = GameEngine.getCachedImage("/res/gps_dot.png");
	public static FontCache labelFont = GameEngine.fontOutline;
	public static FontCache infoFont = GameEngine.fontSelectedPlain;
	
	/**
	 * angleStart and angleEnd are the directions of the incoming and outgoing segments. Example:
	 * 90 and 270 give midA -90 and angDiff 360, so midA becomes 90 and then 0 after the 90 shift;
	 * with viewAngle 0 the first branch centers the box vertically to the right of the point.
	 */
	static IntRect computeLabelBox(String label, int x0, int y0, int angleStart, int angleEnd, int viewAngle, FontCache font) {
		// direction bisecting the angle between the incoming and the outgoing segment
		int midA = angleStart-180; int angDiff = angleEnd-midA;
		midA += angDiff/2;
		if (Math.abs(angDiff) < 180) midA -=  180;
		midA -= 90;
		if (midA < 0) midA += 360;
		if (midA >= 360) midA -= 360;
		int angleTemp = midA - viewAngle;
		int labelHeight = font.getLineHeight();
		if (angleTemp < 0) angleTemp += 360;
		else if (angleTemp > 360) angleTemp -= 360;
		// Width gets half a line of padding and height a quarter; with line height 16 and text
		// width 40 the box is 48 by 20 and offset is 10.
		int labelWidth = font.measureString(label);
		labelWidth += labelHeight/2;
		labelHeight += labelHeight/4;
		// shift the box so that it lies on the side the direction points to
		
		int offset = labelHeight/2;
		
		int deltaX = (int)(offset*Math.cos(Math.toRadians(angleTemp)));
		int deltaY = (int)(offset*Math.sin(Math.toRadians(angleTemp)));
		
		// The eight sectors share their boundary angles, so a boundary value such as 23 takes the
		// earlier branch; each branch moves the box corner so the box lies on the side that
		// angleTemp points to.
		if (angleTemp >= 337 || angleTemp <= 23) {
			y0 -= (labelHeight/2);
		} else if (angleTemp >= 23 && angleTemp <= 68) {
		} else if (angleTemp >= 68 && angleTemp <= 113) {
			x0 -= (labelWidth/2);
		} else if (angleTemp >= 113 && angleTemp <= 158) {
			x0 -= (labelWidth);
		} else if (angleTemp >= 158 && angleTemp <= 203) {
			x0 -= (labelWidth);
			y0 -= (labelHeight/2);
		} else if (angleTemp >= 203 && angleTemp < 248) {
			x0 -= (labelWidth);
			y0 -= (labelHeight);
		} else if (angleTemp >= 248 && angleTemp < 293) {
			x0 -= (labelWidth/2);
			y0 -= (labelHeight);
		} else if (angleTemp >= 293 && angleTemp < 338) {
			y0 -= (labelHeight);
		}		
		// After the sector shift the box is pushed a further half box height along the direction
		// itself.
		x0 += deltaX;
		y0 += deltaY;
		
		return new IntRect(x0, y0, labelWidth, labelHeight); 
	}

	/**
	 * Entry point for one track per frame; markerAreas collects screen rectangles with point
	 * indices for hit testing, and a non-null selection switches to navigation-route styling.
	 */
	public static void drawTrack(MapView3 mv, Track track, int recCount, int recMax, CanvasPainter canvas,
			boolean order, int lineWidth, boolean ordinary, int startIndex, int endIndex, int trackColor,
			boolean dashedLine, int settMaxLevel, boolean markerColor, boolean markerFill, boolean markerStroke,
			boolean focused, int highlightIndex, boolean showStartEnd, boolean showGpsMarker,
			Vector<DownloadEntry> markerAreas, MapOptions selection, boolean printMap, boolean drawTimes,
			boolean drawDates, boolean profile, boolean ignoreWaypoints) {
		if (track.size() == 0) return;
		// -1 is the sentinel for an open range on either end.
		if (startIndex == -1) startIndex = 0; // from start
		if (endIndex == -1) endIndex = Integer.MAX_VALUE; // to end

		long t1 = System.currentTimeMillis();
		
		SceneHost netManager = GameEngine.getNetworkManager(); 
		if (mv == null) mv = netManager.getTouchState();
		// Direction arrows are drawn only while this rounds to at least 1, i.e. at small enough
		// zoom values.
		int cPixel = MathUtils.roundToInt(1.28 / mv.getZoom());
		
		byte mode = netManager.getMode2();
		int viewAngle = netManager.getViewAngle();
		
		boolean channelsOpen = (GameEngine.getStorage().isActive() || netManager.isOpen2()); 
		// Route colors depend on whether the render state is zero; these three are reused for
		// range coloring below.
		int colorRouteWhite = GameEngine.renderState.isZero() ? 0xf08080 : 0xc000fa9a;
		int colorRouteHLa = GameEngine.renderState.isZero() ? 0x40000000 : 0xc0ffffff;
		int colorRouteHL = GameEngine.renderState.isZero() ? 0x80a0a0a0 : 0x80ffffff;
		int colorRoute = (selection != null) ? colorRouteWhite : MapColors.trackFocusColor;
		
		// dashedLine acts as the switch for all name and value labels, not only a line style.
		if (dashedLine && mv.getResolution() >= settMaxLevel) dashedLine = false; // no value labels on extreme zoom 
		
		// A track recorded in a different point mode than the current one is not drawn at all.
		if (track.pointMode != mode) {
			return;
		}
				
		// Settings store an index into this table, not a pixel width, so stored values and
		// track.width must be 0 to 3.
		int[] defWidths = new int[]{1, GameEngine.lineHeight/4 +1, GameEngine.lineHeight/2 +1, GameEngine.lineHeight};
		// Indexed by track.type, so the type must be 0 to 3.
		int[] defTypes = new int[]{1,3,2,1}; // default width index per track type

		boolean colorSpeed;
		// Keys are built from prefix plus a suffix: _S for the order case, _T_ plus the type for
		// ordinary tracks, _R when waypoints are ignored; a positive lineWidth or a trackColor
		// other than -1 from the caller always wins over settings.
		if (selection == null) {
			String prefix = "MS_BG"+GameEngine.renderState.level+"_";
			if (order) {
				String prefixColor = prefix+"DMLTC_S";
				String prefixSpeed = prefix+"DMLTSC_S";
				String prefixLW = prefix+"DMLTLW_S";
				if (lineWidth <= 0) {
					lineWidth = defWidths[GameEngine.getIntSetting(prefixLW, 3)];
				}
				colorSpeed = GameEngine.getIntSetting(prefixSpeed, 0) == 1;
				if (!colorSpeed && trackColor == -1) trackColor = GameEngine.getIntSetting(prefixColor, MapColors.trackFocusColor);
			} else if (!ignoreWaypoints) {
				if (lineWidth <= 0) {
					// A width stored on the track takes priority over the per-type setting, and
					// track.color likewise over the per-type color.
					if (track.width != -1) {
						lineWidth = defWidths[track.width];
					} else {
						lineWidth = defWidths[GameEngine.getIntSetting(prefix+"DMLTLW_T_"+track.type, defTypes[track.type])];
					}
				}
				colorSpeed = false;
				if (trackColor == -1) {
					colorSpeed = GameEngine.getIntSetting(prefix+"DMLTSC_T_"+track.type, 0) == 1;
					if (!colorSpeed) {
						trackColor = track.color;
						if (trackColor == -1) {
							trackColor = GameEngine.getIntSetting(prefix+"DMLTC_T_"+track.type, MapColors.trackColor);
						}
					}
				}
				// Type 0 tracks always use animation level 2 when drawn.
				if (track.type == 0) printMap = true;
			} else {
				String prefixColor = prefix+"DMLTC_R";
				String prefixSpeed = prefix+"DMLTSC_R";
				String prefixLW = prefix+"DMLTLW_R";
				if (lineWidth <= 0) {
					lineWidth = defWidths[GameEngine.getIntSetting(prefixLW, 3)];
				}
				colorSpeed = GameEngine.getIntSetting(prefixSpeed, 0) == 1;
				if (!colorSpeed && trackColor == -1) trackColor = GameEngine.getIntSetting(prefixColor, MapColors.trackFocusColor);
			}
		} else {
			lineWidth = GameEngine.lineHeight;
			colorSpeed = false;
		}
		
		try {
			// Starts far off-screen so the first label never counts as overlapping.
			IntRect lastLabelBox = new IntRect(-65535, -65535, 0, 0);

			IntRect area = mv.getViewBounds();
			DoubleRect areaD = new DoubleRect(area.x, area.y, area.width, area.height);
			double dwmax = areaD.width;
			double dhmax = areaD.height;
			
			// extend the visible area to a square around its center
			if (dwmax < dhmax) {
				areaD.x -= (dhmax - dwmax)/2.0;
				areaD.width = dhmax;
			} else {
				areaD.y -= (dwmax - dhmax)/2.0;
				areaD.height = dwmax;
			}
			
			int[] indices;
			// Ordinary tracks ask for segments two levels finer.
			int resolution = mv.getZoomLevel() + (ordinary ? 2 : 0);
			// A start of 0 counts as not given, so indices holds two, one or no bounds, and null
			// means the whole track.
			indices = (startIndex > 0 && endIndex != Integer.MAX_VALUE) ?
					new int[]{startIndex, endIndex} :
					(startIndex > 0) ? new int[]{startIndex} : (endIndex != Integer.MAX_VALUE) ? new int[]{endIndex} : null;
			
			int[][] segments = track.getSegments(recCount, recMax, resolution, area, indices);
			
			Vector activePOIs = new Vector(); // markers to draw
			Vector labels = new Vector();
			
			double dispTimeout = GameEngine.getNetworkManager().getDisplayTimeout()/1000D;
			
			boolean printMapMax = (mv.getZoomLevel() == mv.getMaxZoom());
			
			if (segments != null) {
				boolean firstFlag = true;
				TrackPoint lastMarked = null; // last point that got a marker
				for (int i=0; i<segments.length; i++) {
					int[] segment = segments[i];
					int lastIndex = segment.length -1;
					// Because p0 starts as the segment's first point, the first pass has p0 == p1
					// and adds no line piece.
					TrackPoint p0 = track.getChild(segment[0]);
					IntPoint p0i = mv.toScreenPoint(p0);
					RouteOverlay overlay = new RouteOverlay();
					RouteOverlay overlayNavi = (selection != null) ? new RouteOverlay() : null;
					
					for (int j=0; j<=lastIndex; j++) {
						if (segment[j] > track.size()) break;
						TrackPoint p1 = track.getChild(segment[j]);
						// --- route color
						int pointColor;
						if (selection != null) {
							// Points in the half-open range (startIndex, endIndex] get the route
							// color; the rest are dimmed.
							if (segment[j] > startIndex && segment[j] <= endIndex) pointColor = colorRouteWhite;
							else pointColor = colorRouteHLa;
						} else if (colorSpeed) {
							double speed;
							// The speed is averaged only over gaps of more than 10 time units;
							// example: a distance gain of 0.5 over 120 gives 15, which
							// speedToColor maps to hue 249, drawn at half alpha.
							if (p1.time-p0.time > 10) {
								speed = (p1.distance-p0.distance) * 3600.0 / (p1.time-p0.time);
							} else speed = p1.speed;
							pointColor = speedToColor(speed, MapColors.trackFocusColor) | 0x80000000;
						} else if (order && (
								(endIndex != Integer.MAX_VALUE && segment[j] >= endIndex+1) ||
								(startIndex != -1 && segment[j] < startIndex+1))) {
							pointColor = colorRouteHL;
						} else pointColor = trackColor;
						
						Waypoint highlightedPoint = null;
						if (p1.isWaypoint()) highlightedPoint = (Waypoint)p1;
						IntPoint p1i = mv.toScreenPoint(p1);
						
						// direction arrows of the waypoint
						if (cPixel >= 1 && highlightedPoint != null && highlightedPoint.navCodes != null) {
							// navCodes holds pairs, with the angle at the odd slot. Pair 0 is
							// skipped.
							for (int k=1; k<highlightedPoint.navCodes.length/2; k++) {
								try {
									double angle = (highlightedPoint.navCodes[k*2+1]+viewAngle)*Math.PI/180;
									// Arrow length scales with cPixel; y is negated because screen
									// y grows downward.
									int d = (40*cPixel); 
									int dx = (int)(d*Math.cos(angle));
									int dy = -(int)(d*Math.sin(angle));
									overlayNavi.addSegment(0x008000, p1i.x, p1i.y, 0, p1i.x + dx, p1i.y + dy, 0);
								} catch (Exception e) {
									// Errors for one arrow are logged and the remaining arrows are
									// still tried.
									GameEngine.logError(-1147, e);
								}
							}
						}
						
						IntRect labelBounds;
						if (highlightedPoint != null && highlightedPoint.name != null && dashedLine && 
								(ignoreWaypoints || !highlightedPoint.isIntermediate() || ordinary || (selection != null && firstFlag))) {
							// tileX and tileY serve as the incoming and outgoing angles for label
							// placement.
							labelBounds = computeLabelBox(highlightedPoint.name, p1i.x, p1i.y, p1.tileX, p1.tileY, viewAngle, labelFont);
							// A label that would overlap the previous one is skipped and the
							// previous box stays the reference; drawn labels also become hit
							// areas.
							if (!labelBounds.intersects(lastLabelBox)) {
								int color = (track.currentIndex == segment[j] && order) ? 0xff0000 : 0x80;
								markerAreas.add(new DownloadEntry(segment[j], labelBounds));
								canvas.setFont(labelFont);
								FileUtil.drawLabel(
										canvas, highlightedPoint.name, labelBounds.x, labelBounds.y,
										20, 0xb0dcffdc, color, 0x808080
										);
							} else labelBounds = lastLabelBox;
							firstFlag = false;
						} else labelBounds = lastLabelBox;
						
						boolean segmentAdded;
						if (ordinary) {
							// At maximum zoom every point gets a marker; otherwise a point is
							// skipped when it lies no more than dispTimeout/3 in distance past the
							// last marked point, unless it is the current index.
							if (printMapMax) {
								activePOIs.addElement(new RouteMarker(segment[j], p1i.x, p1i.y, true, track.currentIndex == segment[j]));
								segmentAdded = true;
							} else if (lastMarked != null && !(p1.distance - lastMarked.distance > dispTimeout/3.0) && track.currentIndex != segment[j]) {
								segmentAdded = false;
							} else {
								activePOIs.addElement(new RouteMarker(segment[j], p1i.x, p1i.y, true, track.currentIndex == segment[j]));
								lastMarked = p1;
								segmentAdded = true;
							}
						} else {
							if (markerColor && p1.radius > 0) {
								RouteMarker rm = new RouteMarker(segment[j], p1i.x, p1i.y, true, false);
								rm.point = p1;
								activePOIs.addElement(rm);
							}
							segmentAdded = false;
						}
						
						// In ordinary mode only pieces ending at a marked point are added;
						// distances go to the overlay as thousandths in int.
						if (lineWidth > 0 && (!ordinary || segmentAdded) && p0 != p1) {
							overlay.addSegment(pointColor, p0i.x, p0i.y, (int)(p0.distance*1000.0), p1i.x, p1i.y, (int)(p1.distance*1000.0));
						}
						lastLabelBox = labelBounds;
						p0 = p1;
						p0i = p1i;
					}
					
					long t2 = System.currentTimeMillis();
					// Selection sets level 1 and overrides printMap's level 2.
					int animationLevel = printMap ? 2 : 0;
					if (selection != null) animationLevel = 1;
					overlay.draw(canvas, lineWidth, order && selection == null, animationLevel);
					if (profile) overlay.drawProfile(canvas, lineWidth);
					overlay.clear();
					if (overlayNavi != null) {
						overlayNavi.draw(canvas, lineWidth/2, false, 0);
						overlayNavi.clear();
					}
				}
			}
			
			// value labels of the track points
			if (dashedLine) {
				// Starts at 1, so the first point never gets a value label; a segment value takes
				// priority over a marker value.
				for (int i=1; i<track.size(); i++) {
					TrackPoint p = track.getChild(i);
					boolean drawSpeed = (markerFill && p.segment > 0);
					boolean drawRoute = !drawSpeed && markerStroke && p.marker > 0;
					
					if ((drawRoute || drawSpeed) && areaD.containsPoint(p.x, p.y)) {
						IntPoint pic = mv.toScreenPoint(p);
						activePOIs.addElement(new RouteMarker(i, pic.x, pic.y, true, false));
						
						String label = String.valueOf(drawRoute ? p.marker : p.segment);
						
						IntRect labelBox = computeLabelBox(label, pic.x, pic.y, p.tileX, p.tileY, viewAngle, infoFont);
						
						// A null intersection means no overlap with the last placed box.
						if (lastLabelBox.intersectWith(labelBox) == null) {
							int pColor;
							if (trackColor != -1) {
								pColor = trackColor;
							} else if (selection != null) {
								if (i > startIndex && i <= endIndex) pColor = colorRouteWhite;
								else pColor = colorRouteHLa;
							} else if (colorSpeed) {
								pColor = speedToColor(p.speed, MapColors.trackFocusColor) | 0x40000000;
							} else if (order && (endIndex == Integer.MAX_VALUE || i < endIndex+1) && (startIndex == -1 || i >= startIndex+1)) {
								pColor = MapColors.trackFocusColor;
							} else {
								pColor = MapColors.trackColor;
							}
							// Marker-value labels always use a fixed green, replacing any color
							// chosen above.
							if (!drawSpeed) pColor = 0xc080ff80;
							// Keeps the RGB of pColor and sets alpha to 0x80 for the background.
							int bkColor = (pColor & 0x00ffffff) | 0x80000000;
							labels.addElement(new LabelEntry(i, labelBox.x, labelBox.y, 20, label, 0xffffff, bkColor, -1, infoFont));
							int frameSize = GameEngine.lineHeight;
							// keep the following labels away from this one
							lastLabelBox.setBounds(labelBox.x - frameSize, labelBox.y - frameSize, labelBox.width + 2*frameSize, labelBox.height + 2*frameSize);
						}
					}
				}
			}
			
			canvas.setFont(labelFont);
			TrackPoint p0 = null; // last point that got a distance label
			for (int i=0; i<activePOIs.size(); i++) {
				RouteMarker p = (RouteMarker)activePOIs.elementAt(i);
				TrackPoint p1 = track.getChild(p.index);
				
				// distance labels
				if (ordinary && !p1.isWaypoint() && ((p0 == null) || p1.distance-p0.distance > 4*dispTimeout || (p.index == track.getLength()-1))) {
					int textColor = 0xe0e0e0;
					int bkColor = 0x80404040;
					if (GameEngine.renderState.level == 0) {
						textColor = 0x202020;
						bkColor = 0x80c0c0c0;
					}

					String label = ""+p.index;
					if ((drawTimes || drawDates) && p.index < track.getLength()) {
						label = FileUtil.formatDistance(p1.distance);
						// Appends the angle normalized to 0..360 except for the first marker;
						// example: tileX -90 is shown as 270°.
						if (drawTimes) label += ((i != 0) ? ","+((p1.tileX < 0) ? (360+p1.tileX) : p1.tileX)+"\u00b0" : "");
					}

					TrackPoint labelPoint = track.getChild(p.index);
					IntRect labelBox = computeLabelBox(label, p.x, p.y, labelPoint.tileX, labelPoint.tileY, viewAngle, labelFont);
					FileUtil.drawBubble(canvas, labelBox.x, labelBox.y, label, textColor, bkColor, 0x808080, 20);
					p0 = p1;
				}
				
				// marker color
				if (order) {
					if (focused && p.index == highlightIndex) {
						canvas.setColor(0xff0000);
					} else if (markerColor && !ordinary && p.point != null) {
						// Radius type 1 is red and 2 is green; any other value keeps the last
						// color set.
						byte type = p.point.radius;
						if (type == 1) {
							canvas.setColor(0xff0000);
						} else if (type == 2) {
							canvas.setColor(0xff00);
						}
					} else if (!p.highlighted) {
						canvas.setColor(0xb4);
					} else {
						canvas.setColor(0xff00);
					}
				} else {
					canvas.setColor(0x808080);	
				}
				
				if (p.small) {
					// Example: lineHeight 30 and markerRadius 24 give a non-highlighted radius of
					// 14, a filled diameter of 28 and a 30 pixel ring.
					int sM = markerRadius + (p.highlighted ? 0 : -GameEngine.lineHeight/3);
					int xMid = p.x-sM;
					int yMid = p.y-sM;
					int diameter = sM*2;
					canvas.fillArc(xMid,yMid,diameter,diameter,0,360);
					if (p.highlighted && order) {
						canvas.setColor(0x808080);
					} else {
						canvas.setColor(0xffffff);
					}
					int smallMargin = 1;
					int x0 = p.x-sM - smallMargin;
					int y0 = p.y-sM - smallMargin;
					int side = diameter + 2*smallMargin;
					canvas.drawArc(x0,y0,side,side, 0, 360);
				} else {
					canvas.fillRect(p.x-markerRadius, p.y-markerRadius, 2*markerRadius, 2*markerRadius);
					canvas.setColor(0xffffff);
					canvas.drawRect(p.x-markerRadius, p.y-markerRadius, 2*markerRadius, 2*markerRadius);
				}
				
				// Hit areas are only recorded when markers are not colored by point type.
				if (!markerColor) {
					markerAreas.add(new DownloadEntry(p.index, new IntRect(p.x-markerRadius,p.y-markerRadius,2*markerRadius,2*markerRadius)));
				}
			}
			// Value labels are drawn after all markers so they stay on top.
			int labelCount = labels.size();
			for (int i=0; i<labelCount; i++) {
				((LabelEntry)labels.elementAt(i)).draw(canvas);
			}
			labels.clear();
			
			canvas.setFont(labelFont);
			
			if (selection != null) {
				// line from the navigation position to the next route point
				TrackPoint p = track.getNextPoint();
				IntPoint pi = mv.toScreenPoint(p == null ? track.getLast() : p);
				if (track.prevPoint != null) {
					canvas.setColor(colorRoute);
					// f is the fraction along prevPoint to the next point where the line starts;
					// example: centerLon 3 and centerLat 1 give 0.75.
					double f = selection.centerLon/(selection.centerLat+selection.centerLon);
					IntPoint p2 = mv.toScreenPoint(track.prevPoint);
					int pFix1 = (int)(p2.x + (pi.x - p2.x)*f);
					int pFix2 = (int)(p2.y + (pi.y - p2.y)*f);
					// drawStripedPath takes x coordinates in the first row and y coordinates in
					// the second.
					int[][] path = new int[][] {{pFix1,pi.x},{pFix2,pi.y}};
					PathDrawer.drawStripedPath(canvas, path, 0, 2, lineWidth, true);
					
					// With storage active and the network channel closed, the line start is also
					// joined to the stored position.
					if (GameEngine.getStorage().isActive() && !GameEngine.getNetworkManager().isOpen2()) {
						if (selection.visible) mv.toScreenPoint(selection.position);
						IntPoint pGps = mv.toScreenPoint(GameEngine.getStorage().getPosition());
						canvas.setColor(colorRoute);
						PathDrawer.drawLine(canvas, pFix1, pFix2, pGps.x, pGps.y, GameEngine.lineHeight/3);
					}						
				}
			} else if (order && channelsOpen && showGpsMarker && track.size() > 0) {
				// line from the track end to the current position
				TrackPoint last = track.getLast();
				IntPoint pi2 = mv.toScreenPoint(GameEngine.getStorage().getPosition());
				IntPoint pi1 = mv.toScreenPoint(last);
				canvas.setColor(colorRoute);
				PathDrawer.drawLine(canvas, pi1.x, pi1.y, pi2.x, pi2.y, lineWidth);
			}
			
			// start and end point
			if (track.getLength() > 0) {
				// Start and end images are hidden in ordinary mode when the current index sits on
				// them; a selection route never gets the end image.
				if (track.currentIndex != 0 || !ordinary) {
					IntPoint pi = mv.toScreenPoint(track.getFirst());
					canvas.drawImage(greenCircleImage, pi.x, pi.y, 3);
				}
				if (selection == null && (track.currentIndex != track.getLength()-1 || !ordinary)) {
					IntPoint pi = mv.toScreenPoint(track.getLast());
					canvas.drawImage(redCircleImage, pi.x, pi.y, 3);
					return;
				}
			}
			return;
		} catch (Exception ex) {
			// Any failure while drawing ends the whole call after logging; nothing is rethrown.
			GameEngine.logError(-1149, ex);
		}
	}

	/**
	 * Example: 9 gives 120 + 60 = 180 (cyan); values up to 1 are red and above 32 stay at 300;
	 * saturation and value are fixed at 1, and colorDefault does not affect the result.
	 */
	public static int speedToColor(double speedKm, int colorDefault) {
		// hue grows with the speed, from red up to violet
		int h;
		if (speedKm <= 1) h = 0;
		else if (speedKm <= 6) h = (int)(120*(speedKm-1)/5);
		else if (speedKm <= 12) h = 120 + (int)(120*(speedKm-6)/6);
		else if (speedKm <= 32) h = 240 + (int)(60*(speedKm-12)/20);
		else h = 300;
		
		return ColorConverter.hsvToRgb(h, 1.0f, 1.0f);
	}
	
	/**
	 * box is changed in place to the fitted size, so the caller sees the shrunk rectangle.
	 */
	public static void drawTrackThumbnail(IntRect box, Track gpsTrack, GeoPoint wgsEF1D, int first, int last, CanvasPainter canvas) {
		IntRect area1 = gpsTrack.getBounds();
		// fit the track bounds into the box keeping the aspect ratio
		double zoom;
		// Example: bounds 2000 by 1000 into 200 by 200 give ratios 10 and 5, so zoom is 10 and the
		// height shrinks to 100 at the same top; in the taller case the width shrinks and the box
		// stays right-aligned.
		if ((double)area1.width/box.width > (double)area1.height/box.height) {
			zoom = area1.width / (double)box.width;
			int deltaY = (int)(area1.height / zoom);
			box.height = deltaY;
		} else {
			zoom = area1.height / (double)box.height;
			int deltaX = (int)(area1.width / zoom);
			box.x += (box.width - deltaX);
			box.width = deltaX;
		}

		int outsideColor;
		if (GameEngine.renderState.isZero()) {
			canvas.setColor(0x40ffffff);
			outsideColor = 0x80000000;
		} else {
			canvas.setColor(0x40000000);
			outsideColor = 0xa0ffffff;
		}
		
		// The detail level drops by log2 of the zoom; example: zoom 8 asks for three levels below
		// the current map level.
		int[] subTrack = gpsTrack.indexGroup(GameEngine.getNetworkManager().getMapLevel() - (int)(Math.log(zoom)/Math.log(2.0)));

		int[][] pp = new int[2][subTrack.length];
		int h = area1.y + area1.height;
		int altitudeRange;
		// An elevation of 0 at either end disables altitude coloring.
		if (gpsTrack.minElevation != 0 && gpsTrack.maxElevation != 0) {
			altitudeRange = gpsTrack.maxElevation - gpsTrack.minElevation;
		} else {
			altitudeRange = 0;
		}
		
		// background line
		for (int i=0; i<subTrack.length; i++) {
			TrackPoint p = gpsTrack.getChild(subTrack[i]);
			pp[0][i] = (int)((p.x - area1.x)/zoom) + box.x;
			// y is flipped against the top of the bounds, since track y grows upward while screen
			// y grows downward.
			pp[1][i] = (int)((h-p.y)/zoom) + box.y;
			if (i > 0) {
				// A wide background line is drawn first; the thinner colored pass below draws over
				// it.
				PathDrawer.drawLine(canvas,pp[0][i], pp[1][i], pp[0][i-1],pp[1][i-1], GameEngine.lineHeight/2+2);
			}
		}
		TrackPoint ppr = null;
		for (int i=0; i<subTrack.length; i++) {
			TrackPoint p1 = gpsTrack.getChild(subTrack[i]);
			pp[0][i] = (int)((p1.x - area1.x)/zoom) + box.x;
			pp[1][i] = (int)((h-p1.y)/zoom) + box.y;
			if (i > 0) {
				// Only points strictly after first and before last are colored; a negative last
				// means to the end.
				if (subTrack[i] > first && ((subTrack[i] < last) || (last < 0))) {
					double speedKm = p1.speed;
					if (speedKm != 0.0) {
						// ppr is the previous point; as in drawTrack, the average is used only
						// over gaps of more than 10 time units.
						if (p1.time-ppr.time > 10) speedKm = (p1.distance-ppr.distance)*3600.0/(p1.time-ppr.time);
						canvas.setColor(speedToColor(speedKm, MapColors.trackFocusColor));
					} else if (altitudeRange == 0) {
						canvas.setColor(outsideColor);
					} else {
						// color by altitude
						int color = ColorConverter.hsvToRgb(120 - (p1.elevation-gpsTrack.minElevation)*120/altitudeRange, 1.0f, 1.0f);
						canvas.setColor(color);
					}
				} else {
					canvas.setColor(outsideColor);
				}
				PathDrawer.drawLine(canvas,pp[0][i], pp[1][i], pp[0][i-1],pp[1][i-1], GameEngine.lineHeight/3+1);
			}
			ppr = p1;
		}

		// The point is projected for the current mode before its x and y are read.
		wgsEF1D.project(GameEngine.getNetworkManager().getMode2());
		int pX = (int)((wgsEF1D.x - area1.x)/zoom) + box.x;
		int pY = (int)((h-wgsEF1D.y)/zoom) + box.y;
		int margin = GameEngine.lineHeight;
		// The dot is drawn only within one line height of the fitted box.
		if (pX > box.x-margin && pX < box.x + box.width + margin && pY > box.y-margin && pY < box.y + box.height + margin) {
			canvas.drawImage(gpsDotImage, pX, pY, 3);
		}
	}

}
