package app.debug;

import app.GameEngine;

import app.drawing2.CanvasPainter;

import app.log.LogWriter;

import app.ui2.BaseDialog;

/**
 * Displays a chart of recent signal strength samples from {@link LogWriter}.
 */
public class SignalGraphScreen extends BaseDialog {

    public SignalGraphScreen() {
        super(null, null);
    }

    @Override
    public void onRemoved() {
        LogWriter.getInstance().stopWriter();
        super.onRemoved();
    }

    @Override
    public boolean canCancel() {
        return true;
    }

    @Override
    public void applyDocks() {
        // Counters are reset and the writer started each time the dialog is docked; onRemoved
        // stops it.
        LogWriter.getInstance().resetCounters();
        LogWriter.getInstance().ensureRunning();
        super.applyDocks();
    }

    @Override
    public void drawBackground(CanvasPainter g) {
        super.drawBackground(g);

        // Black background
        g.setFillColor(0);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Current value label at the bottom of the chart
        g.setFillColor(0x404040);
        String msg = "[" + String.valueOf(LogWriter.lastValue) + "]";
        g.drawTextAligned(msg, viewBounds.x, viewBounds.y + viewBounds.height, 20);

        // Available vertical space for the grid
        int h = viewBounds.height - GameEngine.lineHeight * 2;

        // Horizontal level lines, one per 10% step from 0 to 100
        g.setFillColor(0x404040);
        for (int i = 0; i < 11; i++) {
            g.drawLine(viewBounds.x, viewBounds.y + GameEngine.lineHeight + h * i / 10,
                    viewBounds.x + viewBounds.width, viewBounds.y + GameEngine.lineHeight + h * i / 10);
        }

        // Vertical grid lines every 60 columns
        g.setFillColor(0x202020);
        // The bound is inclusive, so a width of 250 draws lines at 0, 60, 120, 180 and 240.
        for (int i = 0; i <= viewBounds.width / 60; i++) {
            g.drawLine(viewBounds.x + i * 60, viewBounds.y + GameEngine.lineHeight,
                    viewBounds.x + i * 60, viewBounds.y + GameEngine.lineHeight + h);
        }

        // Each recorded sample as a short green mark at its level
        g.setFillColor(0x8000);
        // Samples are treated as 0 to 100: a value of 75 with h of 200 sits 50 pixels below the
        // top line. x wraps by width, so later samples redraw over earlier columns.
        for (int i = 0; i < LogWriter.writeIndex; i++) {
            g.drawLine(viewBounds.x + ((i) % viewBounds.width), viewBounds.y + GameEngine.lineHeight + h * (100 - LogWriter.buffer[i]) / 100 - 1,
                    viewBounds.x + ((i) % viewBounds.width), viewBounds.y + GameEngine.lineHeight + h * (100 - LogWriter.buffer[i]) / 100);
        }
    }
}
