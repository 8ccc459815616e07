/*
 * Draws soft shadows on a Canvas with gradient paints built from one base color. drawArcShadow
 * shades a ring around an oval wedge or arc with a radial gradient, and drawRectShadow shades a
 * rectangle with a vertical linear gradient. setBaseColor derives the strong, medium and clear
 * colors, and both draw methods copy these into static arrays shared by every instance. Each draw
 * applies the matrix between save and restore, so the canvas transform is unchanged afterwards,
 * but both methods change the passed RectF in place.
 */
package app.gradient;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class GradientShadow {

    /**
     * These color arrays are shared by all instances, and each draw call overwrites them before
     * building its shader.
     */
    private static final int[] linearColors = new int[3];
    private static final int[] radialColors = new int[4];
    private static final float[] linearPositions = {0.0f, 0.5f, 1.0f};
    /**
     * Slots 1 and 2 are recomputed on each arc call from the stroke width, while slots 0 and 3
     * stay at the center and the edge.
     */
    private static final float[] radialPositions = {0.0f, 0.0f, 0.5f, 1.0f};
    private int strongColor;
    private int mediumColor;
    private int clearColor;

    private final Path arcPath = new Path();

    private Paint arcPaint = new Paint();

    private final Paint fillPaint = new Paint();
    private final Paint radialPaint;
    private final Paint linearPaint;

    public GradientShadow() {
        this(Color.BLACK);
    }

    public GradientShadow(int color) {
        setBaseColor(color);

        // ARC PAINT
        arcPaint.setColor(Color.TRANSPARENT);

        // RADIAL PAINT
        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);

        // LINEAR PAINT
        linearPaint = new Paint(radialPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF oval, int strokeWidth, float startAngle, float sweep) {

        // A negative sweep selects ring-only mode, which skips the wedge clip and keeps the oval
        // at its given size.
        final boolean strokeOnly = sweep < 0;

        Path arcPath = this.arcPath;

        if (strokeOnly) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = clearColor;
            radialColors[2] = mediumColor;
            radialColors[3] = strongColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(oval.centerX(), oval.centerY());
            arcPath.arcTo(oval, startAngle, sweep);
            arcPath.close();
            RectF newOval = oval;
            // newOval is the caller's object, so this grows the caller's rect by strokeWidth on
            // every side; e.g. an oval 180 wide with stroke 10 becomes 200 wide.
            newOval.inset(-strokeWidth, -strokeWidth);
            oval = newOval;
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = strongColor;
            radialColors[2] = mediumColor;
            radialColors[3] = clearColor;
        }

        final float radius = oval.width() / 2.0f;
        // This return comes before save(), so no restore is owed.
        if (radius <= 0)
            return;

        // This is the fraction of the radius where the shadow band starts; e.g. radius 100 and
        // stroke 10 give positions 0, 0.9, 0.95 and 1.0, so the color changes only across the
        // outer 10 pixels.
        final float innerPosition = 1.0f - strokeWidth / radius;
        radialPositions[1] = innerPosition;
        radialPositions[2] = innerPosition + (1.0f - innerPosition) / 2.0f;

        radialPaint.setShader(new RadialGradient(oval.centerX(), oval.centerY(), radius,
                radialColors, radialPositions, Shader.TileMode.CLAMP));

        canvas.save();

        canvas.concat(matrix);

        if (!strokeOnly) {
            // Cutting the wedge out of the clip keeps the shadow from painting over the arc's own
            // area.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, arcPaint);
        }

        canvas.drawArc(oval, startAngle, sweep, true, radialPaint);

        canvas.restore();
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rect, int strokeWidth) {

        // Together these two steps extend the rect upward by strokeWidth and leave the bottom
        // unchanged; e.g. top 50, bottom 100 and stroke 8 become 42 to 100.
        rect.bottom += strokeWidth;
        rect.offset(0, -strokeWidth);

        linearColors[0] = clearColor;
        linearColors[1] = mediumColor;
        linearColors[2] = strongColor;
        // The gradient runs straight down, from clear at the top to strong at the bottom.
        linearPaint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                linearColors, linearPositions, Shader.TileMode.CLAMP));

        canvas.save();

        canvas.concat(matrix);

        canvas.drawRect(rect, linearPaint);

        canvas.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Set the base color from which the strong, medium and clear shadow colors
     * used by the gradient brushes are derived.
     */
    public void setBaseColor(int value) {

        // Alphas of 68, 20 and 0 out of 255 replace the base color's own alpha, so only its RGB
        // matters.
        this.strongColor = ColorUtils.setAlphaComponent(value, 68);
        this.mediumColor = ColorUtils.setAlphaComponent(value, 20);
        this.clearColor = ColorUtils.setAlphaComponent(value, 0);

        fillPaint.setColor(strongColor);
    }
}
