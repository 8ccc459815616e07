/*
 * Draws text, shapes and bitmaps onto one Android Canvas through integer coordinates and anchor
 * flags. Shapes and text share fillPaint. Outline methods switch it to STROKE for one draw and
 * then back to FILL, while strokePaint serves only the outline pass of drawTextWithOptions.
 * Anchored methods shift the given point left and up by the item's full or half size, so the point
 * becomes its center or its right or bottom edge. Text positions are measured from the top and
 * converted to a baseline using the FontCache ascent. The transform helpers replace the canvas
 * matrix outright, and saveCanvas/restoreCanvas bracket temporary clips.
 */
package app.drawing2;

import app.GameEngine;
import app.util.IntRect;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

// Anchor bits: 1 = horizontal center, 8 = right, 2 = vertical center, 0x20 = bottom
public class CanvasPainter {
	public Canvas canvas = null;
	/**
	 * The initial font is GameEngine.bodyFont at construction. If that is null, text methods need
	 * setTextStyle first, since they measure with this font.
	 */
	FontCache textStyle = GameEngine.bodyFont;
	/**
	 * The last color set through setFillColor; getFillColor reads it back and tintRect uses it as
	 * the tint.
	 */
	int fillColor = 0xFF000000;
	int strokeColor = 0xFF000000;
	/**
	 * Used for every fill, line, outline and normal text draw. Each method that changes its style
	 * leaves it at FILL afterwards.
	 */
	Paint fillPaint = null;
	/**
	 * Used only for the outline pass of drawTextWithOptions.
	 */
	Paint strokePaint = null;
	Paint textPaint = null;
	int originX = 0;
	int originY = 0;
	int scaleIndex = 0;
	int rotation = 0;
	int alpha = 0;

	public CanvasPainter(Canvas canvas)
	{
		this.canvas = canvas;
		fillPaint = new Paint();
		strokePaint = new Paint();
		if(textStyle != null)
		{
			setTextStyle(textStyle);
		}
	}

	/**
	 * 20 has none of the bits 1, 2, 8 or 0x20 set, so no anchor shift is applied.
	 */
	public void drawText(String text, int x, int y)
	{
		// top-left anchor
		drawTextAligned(text, x, y, 20);
	}

	public int getFillColor()
	{
		return fillColor;
	}

	public FontCache getTextStyle()
	{
		return textStyle;
	}

	public void resetMatrix()
	{
		// Passing null resets the matrix to identity, discarding any scale or rotation set by
		// scaleAt or rotateAt.
		canvas.setMatrix(null);
	}

	/**
	 * Pops the state pushed by saveCanvas, undoing clips and transforms applied since then, so the
	 * calls must be paired.
	 */
	public void restoreCanvas()
	{
		canvas.restore();
		canvas.getClipBounds();
	}

	public void saveCanvas()
	{
		canvas.getClipBounds();
		canvas.save();
	}

	/**
	 * Sets the canvas matrix rather than multiplying into it: a scale about (x,y), or identity for
	 * 1,1. Any earlier transform, including a rotateAt, is lost. For example, a scale of 2 about
	 * (100,100) maps (110,100) to (120,100).
	 */
	public void scaleAt(int x, int y, float scaleX, float scaleY)
	{
		Matrix m = null;
		if(scaleX == 1.0f && scaleY == 1.0f)
		{
			canvas.setMatrix(null);
		}
		else
		{
			m = new Matrix();
			m.setScale(scaleX, scaleY, x, y);
			canvas.setMatrix(m);
		}
	}

	public void setStrokeColor(int color) {
		// A color whose alpha byte is 0 is treated as opaque RGB; e.g. 0x00FF0000 becomes
		// 0xFFFF0000. A fully transparent color therefore cannot be set here.
		if((color & 0xFF000000) == 0)
			color |= 0xFF000000;
		strokeColor = color;
		strokePaint.setARGB(0x00FF & (color >>> 24),
				0x00FF & (color >>> 16),
				0x00FF & (color >>> 8),
				0x00FF & (color));
	}

	public void clipRect(int x, int y, int width, int height)
	{
		// Intersects with the current clip, which can only shrink it; wrap the call in
		// saveCanvas/restoreCanvas to undo it.
		canvas.clipRect(x, y, x + width, y + height);
	}

	public void clipToRect(IntRect rect)
	{
		clipRect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Same alpha rule as setStrokeColor. setARGB receives the four bytes split out with unsigned
	 * shifts.
	 */
	public void setFillColor(int color) {
		if((color & 0xff000000) == 0)
		{
			color |= 0xff000000;
		}

		fillColor = color;
		fillPaint.setARGB(0x00FF & (color >>> 24),
				0x00FF & (color >>> 16),
				0x00FF & (color >>> 8),
				0x00FF & (color));
	}

	public void setFillRgb(int platformRed, int platformGreen, int platformBlue)
	{
		setFillColor(0xff000000 | (platformRed << 16) | (platformGreen << 8) | platformBlue);
	}

	/**
	 * Copies the font's typeface and size into both paints so that later text draws use them; ts
	 * must be non-null.
	 */
	public void setTextStyle(FontCache ts) {
		this.textStyle = ts;
		fillPaint.setTypeface(ts.typeface);
		fillPaint.setTextSize(textStyle.paint.getTextSize());

		strokePaint.setTypeface(textStyle.typeface);
		strokePaint.setTextSize(textStyle.paint.getTextSize());
	}

	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	/**
	 * Replaces the canvas matrix with a rotation of angle degrees around (x,y), discarding any
	 * scaleAt.
	 */
	public void rotateAt(int x, int y, int angle) {
		Matrix m = null;
		m = new Matrix();
		m.reset();
		m.postRotate(angle, x, y);
		canvas.setMatrix(m);
	}

	public void clearXfermode()
	{
		// Null restores normal source-over drawing; setSrcOverMode sets the same mode explicitly.
		fillPaint.setXfermode(null);
	}

	public void setSrcOverMode()
	{
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}

	public void setDashed(int dashed)
	{
		setDashedWidth(dashed, 1);
	}

	/**
	 * Bit 0 of dashed turns the dash pattern on fillPaint on or off. The width applies to
	 * drawLine, while strokeRect, strokeOval and strokeRoundRect reset it to 1 and drawArcStroke
	 * sets its own.
	 */
	public void setDashedWidth(int dashed, int width)
	{
		// new float[]{...} describes an array of alternating lengths of dashes and gaps
		fillPaint.setPathEffect((dashed & 1) != 0 ? new DashPathEffect(new float[]{15, 5, 8, 5}, 0) : null);
		fillPaint.setStrokeWidth(width);
	}

	public void clipRect2(int x, int y, int width, int height)
	{
		canvas.clipRect(x, y, x + width, y + height);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		drawArcStroke(x, y, width, height, startAngle, arcAngle, 1);
	}

	public void drawArcStroke(int x, int y, int width, int height, int startAngle, int arcAngle, int strokeWidth)
	{
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setStyle(Paint.Style.STROKE);
		RectF re=new RectF(x, y, x + width, y + height);
		// Converts counterclockwise angles, with 0 at three o'clock, into Android's clockwise
		// ones: the start becomes 360-startAngle and the sweep is negated. For example, startAngle
		// 90 with arcAngle 90 starts at twelve o'clock and sweeps to nine o'clock.
		canvas.drawArc(re, 360- startAngle, -arcAngle , false, fillPaint);
		// Back to FILL so that later fills are not drawn as outlines.
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		char[] buf = new char[1];
		buf[0] = ch;
		drawText(buf, 0, 1, x, y, anchor);
	}

	public void drawText(char[] buf, int ofs, int len, int x, int y, int anchor) {
		fillPaint.setStyle(Paint.Style.FILL);

		if((anchor & 1) != 0)
		{
			// Horizontal and vertical anchors are checked separately. If both bits of a pair are
			// set, the center bit wins over the right or bottom bit.
			x -= textStyle.measureChars(buf, ofs, len) / 2;
		}
		else if((anchor & 8) != 0)
		{
			x -= textStyle.measureChars(buf, ofs, len);
		}

		if((anchor & 2) != 0)
		{
			int height = textStyle.getLineHeight();
			y -= height / 2;
		}
		else if((anchor & 0x20) != 0)
		{
			int height = textStyle.getLineHeight();
			y -= height;
		}

		// Subtracting the font ascent turns the top y into the baseline that canvas.drawText
		// expects; e.g. ascent -12 with top 40 gives baseline 52.
		int platformDrawBase = y - textStyle.ascent;
		canvas.drawText(buf, ofs, len, x, platformDrawBase, fillPaint);
	}

	public void drawBitmap(BitmapHolder bmp, int x, int y, int anchor) {
		if((anchor & 1) != 0)
		{
			// The anchor offsets use the bitmap's own size, and these calls may trigger a reload
			// through ensureLoaded.
			x -= bmp.getWidth() / 2;
		}
		else if((anchor & 8) != 0)
		{
			x -= bmp.getWidth();
		}

		if((anchor & 2) != 0)
		{
			y -= bmp.getHeight() / 2;
		}
		else if((anchor & 0x20) != 0)
		{
			y -= bmp.getHeight();
		}

		canvas.drawBitmap(bmp.getBitmap(), x, y, null);
	}

	public void drawBitmapScaled(BitmapHolder bmp, int x, int y, int w, int h, int anchor) {
		if((anchor & 1) != 0)
		{
			x -= w / 2;
		}
		else if((anchor & 8) != 0)
		{
			x -= w;
		}

		if((anchor & 2) != 0)
		{
			y -= h / 2;
		}
		else if((anchor & 0x20) != 0)
		{
			y -= h;
		}

		// A null source rect stretches the whole bitmap into w x h, and the anchors use w and h
		// rather than the bitmap size.
		canvas.drawBitmap(bmp.getBitmap(), null, new Rect(x, y, x + w, y + h), null);
	}

	public void drawBitmapRegion(BitmapHolder bmp, int x, int y, int w, int h, int offsetX, int offsetY, int regionW, int regionH,
			int anchor) {
		if((anchor & 1) != 0)
		{
			x -= w / 2;
		}
		else if((anchor & 8) != 0)
		{
			x -= w;
		}

		if((anchor & 2) != 0)
		{
			y -= h / 2;
		}
		else if((anchor & 0x20) != 0)
		{
			y -= h;
		}

		// Copies the regionW x regionH area at (offsetX,offsetY), stretched into w x h at the
		// anchored point.
		canvas.drawBitmap(bmp.getBitmap(), new Rect(offsetX, offsetY, offsetX + regionW, offsetY + regionH), new Rect(x, y, x + w, y + h), null);
	}

	public void drawBitmapRotated(BitmapHolder bmp,
			int dstX, int dstY, int pivotX, int pivotY,
			int angleDegrees, int anchor)
	{
		// Any multiple of 360, including 0 and negative multiples, takes the plain unrotated path.
		if(angleDegrees % 360 != 0)
		{
			if((anchor & 1) != 0)
			{
				dstX -= bmp.getWidth() / 2;
			}
			else if((anchor & 8) != 0)
			{
				dstX -= bmp.getWidth();
			}

			if((anchor & 2) != 0)
			{
				dstY -= bmp.getHeight() / 2;
			}
			else if((anchor & 0x20) != 0)
			{
				dstY -= bmp.getHeight();
			}

			Matrix m = new Matrix();
			m.setTranslate(dstX, dstY);
			// postRotate is applied after the translation, so the pivot is in canvas coordinates,
			// not relative to the bitmap.
			m.postRotate(angleDegrees, pivotX, pivotY);

			canvas.drawBitmap(bmp.getBitmap(), m, null);
		}
		else
		{
			drawBitmap(bmp, dstX, dstY, anchor);
		}
	}

	public void drawBitmapRotatedScaled(BitmapHolder bmp,
			int dstX, int dstY, int dstW, int dstH,
			int offsetX, int offsetY,
			int angleDegrees, int anchor)
	{
		if(angleDegrees % 360 != 0)
		{
			if((anchor & 1) != 0)
			{
				dstX -= dstW / 2;
			}
			else if((anchor & 8) != 0)
			{
				dstX -= dstW;
			}

			if((anchor & 2) != 0)
			{
				dstY -= dstH / 2;
			}
			else if((anchor & 0x20) != 0)
			{
				dstY -= dstH;
			}

			Matrix m = new Matrix();
			m.setTranslate(dstX, dstY);
			float scaleW = (float)dstW / (float)bmp.getWidth();
			float scaleH = (float)dstH / (float)bmp.getHeight();
			// preScale acts before the translation. The bitmap is therefore scaled in its own
			// space, then moved, then rotated around (offsetX,offsetY) in canvas coordinates; e.g.
			// a 50-wide bitmap with dstW 100 gets scaleW 2.
			m.preScale(scaleW, scaleH);

			m.postRotate(angleDegrees, offsetX, offsetY);

			canvas.drawBitmap(bmp.getBitmap(), m, null);
		}
		else
		{
			drawBitmapScaled(bmp, dstX, dstY, dstW, dstH, anchor);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		// drawLine ignores the paint style but uses fillPaint's stroke width and any dash effect
		// from setDashedWidth.
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawLine(x1, y1, x2, y2, fillPaint);
	}

	public void strokeOval(int x, int y, int width, int height)
	{
		fillPaint.setStrokeWidth(1);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(x, y, x + width, y + height, fillPaint);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void strokeRect(int x, int y, int width, int height) {
		fillPaint.setStrokeWidth(1);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, fillPaint);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void drawRotatedText(String text,
			int originX, int originY, int alignFlags,
			double angle, double angleOriginX, double angleOriginY)
	{
		canvas.save();
		// angle is in radians and is converted to the degrees canvas.rotate takes; e.g. PI/2
		// becomes 90.
		canvas.rotate((float)(angle * 180.0 / Math.PI), (float)angleOriginX, (float)angleOriginY);
		drawTextAligned(text, originX, originY, alignFlags);
		// Matches the save above and undoes the rotation.
		restoreCanvas();
	}

	public void strokeRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		fillPaint.setStrokeWidth(1);
		fillPaint.setStyle(Paint.Style.STROKE);
		RectF re=new RectF(x, y, x + w, y + h);
		canvas.drawRoundRect(re, arcWidth, arcHeight, fillPaint);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void drawTextWithOptions(String text, float x, float y, int anchor, float rotationDegrees, boolean strokeText, int canvasStrokeWidth)
	{
		if(text == null || text.equals(""))
		{
			return;
		}

		float drawX = x;
		float drawY = y;

		if((anchor & 1) != 0)
		{
			drawX -= textStyle.measureString(text) / 2;
		}
		else if((anchor & 8) != 0)
		{
			drawX -= textStyle.measureString(text);
		}

		if((anchor & 2) != 0)
		{
			int height = textStyle.getLineHeight();
			drawY -= height / 2;
		}
		else if((anchor & 0x20) != 0)
		{
			int height = textStyle.getLineHeight();
			drawY -= height;
		}


		// the rotation pivots on the unanchored position
		if(rotationDegrees != 0.0)
		{
			canvas.rotate(rotationDegrees, x, y);
		}
		if(strokeText)
		{
			// The outline is drawn first so that the fill covers its inner half. Its color comes
			// from setStrokeColor.
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(canvasStrokeWidth);
			canvas.drawText(text, drawX, drawY - textStyle.ascent, strokePaint);
		}
		canvas.drawText(text, drawX, drawY - textStyle.ascent, fillPaint);

		if(rotationDegrees != 0.0)
		{
			// Undoes the rotation by rotating back around the same point, without save/restore.
			canvas.rotate(-rotationDegrees, x, y);
		}
	}

	public void drawTextAligned(String text, int x, int y, int anchor) {
		if(text == null || text.equals(""))
		{
			return;
		}

		if((anchor & 1) != 0)
		{
			x -= textStyle.measureString(text) / 2;
		}
		else if((anchor & 8) != 0)
		{
			x -= textStyle.measureString(text);
		}

		if((anchor & 2) != 0)
		{
			int height = textStyle.getLineHeight();
			y -= height / 2;
		}
		else if((anchor & 0x20) != 0)
		{
			int height = textStyle.getLineHeight();
			y -= height;
		}

		int platformDrawBase = y - textStyle.ascent;
		canvas.drawText(text, x, platformDrawBase, fillPaint);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		fillPaint.setStyle(Paint.Style.FILL);
		RectF re=new RectF(x, y, x + width, y + height);
		// Same angle conversion as drawArcStroke; useCenter true makes a pie slice.
		canvas.drawArc(re, 360- startAngle, -arcAngle, true, fillPaint);
	}

	public void fillOval(int x, int y, int width, int height)
	{
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawOval(x, y, x + width, y + height, fillPaint);
	}

	/**
	 * nPoints must be at least 1, since point 0 is always read. The path is closed back to the
	 * first point, so the polygon need not repeat it.
	 */
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fillPaint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(xPoints[0], yPoints[0]);
		for(int i = 1; i < nPoints; i++) {
			path.lineTo(xPoints[i], yPoints[i]);
		}
		path.close();
		canvas.drawPath(path, fillPaint);
	}

	public void fillRect(int x, int y, int width, int height) {
		// Only touches the paint when another method left it in a non-FILL style.
		if(fillPaint.getStyle() != Paint.Style.FILL)
		{
			fillPaint.setStyle(Paint.Style.FILL);
		}

		canvas.drawRect(x, y, x + width, y + height, fillPaint);
	}

	public void tintRect(int x, int y, int width, int height)
	{
		fillPaint.setStyle(Paint.Style.FILL);

		saveCanvas();
		clipRect2(x, y, width, height);

		// SRC_ATOP paints fillColor in proportion to each existing pixel's alpha and keeps the
		// destination alpha. Shapes are tinted while transparent areas stay clear. The clip limits
		// the tint to the rectangle, and restoreCanvas removes that clip.
		canvas.drawColor(fillColor, PorterDuff.Mode.SRC_ATOP);

		restoreCanvas();
	}

	public void clearRect(int x, int y, int width, int height) {
		saveCanvas();
		clipRect2(x, y, width, height);

		// SRC mode writes the transparent color instead of blending, so the clipped area is
		// cleared to zero alpha.
		canvas.drawColor(0x00000000, PorterDuff.Mode.SRC);

		restoreCanvas();
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		fillPaint.setStyle(Paint.Style.FILL);
		RectF re=new RectF(x, y, x + w, y + h);
		canvas.drawRoundRect(re, arcWidth, arcHeight, fillPaint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		fillPaint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, fillPaint);
	}

	public void setColor(int color)
	{
		// Fill and stroke get the same color, with the same forcing of alpha 0 to opaque.
		setFillColor(color);
		setStrokeColor(color);
	}

	public void setColor(int red, int green, int blue)
	{
		// Components must be 0-255, or they spill into neighbouring channels; e.g. green 256
		// becomes red 1.
		setColor(0xff000000 | (red << 16) | (green << 8) | blue);
	}

	public void setFont(FontCache font)
	{
		setTextStyle(font);
	}

	public FontCache getFont()
	{
		return getTextStyle();
	}

	public void drawImage(BitmapHolder bmp, int x, int y, int anchor)
	{
		drawBitmap(bmp, x, y, anchor);
	}

	public void drawString(String text, int x, int y, int anchor)
	{
		drawTextAligned(text, x, y, anchor);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		// Draws a 1-pixel outline, not a filled rectangle.
		strokeRect(x, y, width, height);
	}

	public void setStroke(int dashed, int width)
	{
		setDashedWidth(dashed, width);
	}

	public void setStrokeWidth(int dashed, int width)
	{
		setDashedWidth(dashed, width);
	}

	public void save()
	{
		saveCanvas();
	}

	public void restore()
	{
		restoreCanvas();
	}
}
