/*
 * Draws a one-line labelled field whose value is a comma-separated list of paths, and lets the
 * user edit it through a SelectionPanel. Enter or a touch either forwards the field to an attached
 * listener or opens the panel. The panel gets normalizedValue and later hands its result back
 * through onSelect, where setValue strips the image cache directory prefix that the panel adds.
 * Flag 0x20 makes the field read-only, and flag 2 masks the value with asterisks.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.filebrowser.SelectionListener;
import app.util.KeyMapConfig;
import ui.dialog.ConfirmListener;

public class InputField extends BaseContainer implements ConfirmListener, SelectionListener {
    /**
     * Passed to SelectionPanel as its last argument, where it turns on directory selection in the
     * file browser.
     */
    public boolean confirmed = false;
    public boolean visible2 = true;
    final int borderColor = 0xafafff;
    String title = "";
    /**
     * Horizontal room for the title, set by setTitle3 and used to shift the value and underline to
     * the right.
     */
    int textOffset = 0;
    String text = "";
    int flags = 0;
    int kind = 0;
    int textColor = 0x40;

    Object tag11 = null;
    int maxLength = GameEngine.lineHeight * 2 - 2;
    String rootPath = "";
    String defaultPath = "";

    public InputField(String title, String value, int kind, int flags) {
        super();
        text = value;
        setTitle3(title);
        this.flags = flags;
        this.kind = kind;
        bounds.height = GameEngine.fontHeight + 4 * GameEngine.lineHeight;
        // flag 0x20 makes the field read-only
        if ((flags & 0x20) != 0) {
            selectable = false;
            textColor = 0x606060;
        }
    }

    public void setTitle3(String title) {
        if (title == null || title.equals("")) {
            textOffset = 0;
        } else {
            // The offset is the title's width plus one line height, so the value starts clear of
            // the title; a null or empty title gives 0.
            textOffset = GameEngine.getNormalFont().stringWidth(title) + GameEngine.lineHeight;
        }
        this.title = title;
    }

    @Override
    public boolean onConfirm(int idx, String value, Object userData) {
        // A null result from the dialog keeps the current text.
        if (value != null) {
            text = value;
        }
        return true;
    }

    @Override
    public void drawBackground(CanvasPainter g) {
        g.saveCanvas();
        // The clip reaches one pixel past width and height so the underline, which ends exactly at
        // bounds.x + bounds.width, is not cut off; restoreCanvas lifts the clip only after
        // super.drawBackground has drawn as well.
        g.clipRect(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
        // The focus background is painted only on non-touch devices and once the field is attached
        // to a root view.
        if (hasRootView() && !GameEngine.isTouchScreen()) {
            g.setFillColor(GameEngine.skin.listFocusBgColor);
            g.fillRect(bounds.x + 4, bounds.y, bounds.width - 4, bounds.height);
        }
        g.setTextStyle(GameEngine.getNormalFont());
        int fh = GameEngine.getFontHeight();


        if (title != null && !"".equals(title)) {
            g.setFillColor(0x808080);
            g.drawTextAligned(title, bounds.x + GameEngine.lineHeight * 2, bounds.y + bounds.height / 2 - fh / 2, 20);
        }


        g.setFillColor(textColor);

        if (text != null && !"".equals(text)) {
            // A local copy is masked, so the stored value itself stays unchanged.
            String text = this.text;
            // flag 2 masks the value
            if ((flags & 2) != 0) {
                StringBuffer sb = new StringBuffer(text.length());
                for (int i = 0; i < text.length(); ++i) {
                    sb.append('*');
                }
                text = sb.toString();
            }
            g.drawTextAligned(text, bounds.x + GameEngine.lineHeight * 4 + textOffset, bounds.y + bounds.height / 2 - fh / 2, 20);
        }


        // The underline marks the field as editable, so read-only fields get none.
        if ((flags & 0x20) == 0) {
            g.setFillColor(0xa0a0a0);
            g.drawLine(bounds.x + GameEngine.lineHeight * 2 + textOffset, bounds.y + bounds.height / 2 + fh / 2,
                    bounds.x + bounds.width,
                    bounds.y + bounds.height / 2 + fh / 2
            );
        }
        super.drawBackground(g);
        g.restoreCanvas();
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
    }

    @Override
    public boolean isEnabledIndex(int code) {
        // Read-only fields leave every key to the base container; editable ones claim Enter.
        if ((flags & 0x20) == 0) {
            if (code == KeyMapConfig.ENTER_KEY_CODE) {
                if (listener == null) {
                    openDialog();
                } else {
                    listener.onEvent(this);
                }
                return true;
            } else {
                return super.isEnabledIndex(code);
            }
        } else {
            return super.isEnabledIndex(code);
        }
    }

    @Override
    public boolean onSelect(String selection) {
        setValue(selection);
        return true;
    }

    public void markConfirmed() {
        confirmed = true;
    }

    public String normalizedValue() {
        String result = "";
        // Drops empty segments, so "a,,b" becomes "a,b", and a null or empty value gives an empty
        // string.
        if (text == null || text.equals("")) return result;
        String[] parts = text.split(",");
        for (String part : parts) {
            if (!part.equals("")) {
                if (!result.equals("")) {
                    result += ",";
                }
                result += part;
            }
        }
        return result;
    }

    void openDialog() {
        // The panel reports back through onSelect on this field, which is passed in as its
        // listener.
        SelectionPanel sp = new SelectionPanel(this, GameEngine.getLocalizedString(838), normalizedValue(), rootPath, defaultPath, confirmed);
        GameEngine.registerScene(sp);
    }

    @Override
    public void moveBy(int dx, int dy) {
        super.moveBy(dx, dy);
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    @Override
    public boolean isOutside(int x, int y) {
        // Read-only fields fall back to the base handling; otherwise the touch is consumed.
        if ((flags & 0x20) != 0) {
            return super.isOutside(x, y);
        }
        if (listener == null) {
            super.isOutside(x, y);
            openDialog();
        } else {
            listener.onEvent(this);
        }
        return true;
    }

    public void setValue(String value) {
        if (value == null) {
            text = "";
        } else {
            // Each segment that begins with the image cache directory is stored relative to it: if
            // that directory were "/cache/", then "/cache/a.png,/x/b.png" would become
            // "a.png,/x/b.png".
            String parts[] = value.split(",");
            String result = null;
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].startsWith(GameEngine.getImageCacheDir())) {
                    parts[i] = parts[i].substring(GameEngine.getImageCacheDir().length());
                }
                if (result == null) {
                    result = parts[i];
                } else {
                    result += "," + parts[i];
                }
            }
            text = result;
        }
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
