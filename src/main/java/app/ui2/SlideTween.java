/*
 * Slides a PanelView's bounds from one rectangle to another. start stores the target and finish
 * callback and passes the tween to GameEngine.showScreen; each onUpdate advances progress by step
 * and sets the target's bounds to the rectangle interpolated between from and to. When advance
 * reports completion, the tween goes to GameEngine.pushScreen and the callback runs once and is
 * cleared.
 */
package app.ui2;

import app.GameEngine;
import app.util.IntRect;
import app.util.Listener;

public class SlideTween implements Listener {
    double progress = 0f;
    IntRect from = null;
    double step = 0f;
    Runnable onFinish = null;
    PanelView target = null;
    IntRect to = null;
    @Override
    public void onUpdate() {
        boolean running = advance();
        try {
            target.setBoundsRect(this.buildRect());
        }
        catch (Exception ex) {
            GameEngine.logException(ex);
        }
        if (running == false) {
            GameEngine.pushScreen(this);
            if (onFinish != null) {
                onFinish.run();
            }
            onFinish = null;
        }

        GameEngine.requestRepaint();
    }
    public SlideTween(IntRect from, IntRect to, double f) {
        this.from = from;
        this.to = to;
        this.step = f;
        this.progress = 0f;
    }
    public void finish() {
        GameEngine.pushScreen(this);

        if (onFinish != null) {
            onFinish.run();
        }
    }
    public IntRect buildRect() {
        IntRect r = new IntRect();
        r.interpolate(from, to, progress);
        return r;
    }
    public boolean start(PanelView gg, Runnable onFinish) {
        if (gg == null) {
            return false;
        }
        target = gg;
        this.onFinish = onFinish;
        GameEngine.showScreen(this);
        return true;
    }
    /**
     * Returns true on the call that reaches 1, so the final rectangle is applied before the next
     * call reports completion; step 0.4 gives 0.4, 0.8, 1.0, then false.
     */
    public boolean advance() {
        if (progress < 1.0f) {
            progress += step;
            if (progress > 1.0f) {
                progress = 1.0f;
            }
            return true;
        }
        return false;
    }
}
