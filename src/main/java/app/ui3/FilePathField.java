/*
 * A form field that holds a file path next to an optional caption and underline, and can mask its
 * text. Enter or a tap opens a file browser, unless an external listener is set, in which case the
 * event is forwarded to that listener. The chosen path comes back through onSelect, which stores
 * it and notifies a ChangeListener. Paths under the image cache directory are stored relative to
 * that directory. loadBytes reads the named file from local storage.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.filebrowser.FileBrowserScreen;
import app.filebrowser.SelectionListener;
import app.util.KeyMapConfig;
import app.util.RecordStore;
import ui.dialog.ConfirmListener;

public class FilePathField extends BaseContainer implements ConfirmListener, SelectionListener {
    final int borderColour = 0xafafff;
    int labelWidth = 0, textColour = 0x40;
    String text = "", label = "";
    Object data = null;
    /**
     * Bit 0x20 makes the field read-only and bit 2 masks the text. maxChars is stored but not read
     * by this code.
     */
    int flags = 0, maxChars = 0;
    public boolean enabled = true;
    int scrollOffset = 2 * GameEngine.lineHeight - 2;
    String dialogTitle = "";
    String defaultPath = "";
    ChangeListener changeListener = null;

    public FilePathField(String text, String label, int maxChars, int flags) {
        // The first argument becomes the caption through setLabel, and the second becomes the
        // initial field text through setText.
        setText(label);
        this.setLabel(text);
        this.flags = flags;
        this.maxChars = maxChars;
        // The height is one font line plus four line heights of padding.
        bounds.height = GameEngine.fontHeight + GameEngine.lineHeight * 4;

        // 0x20: field is read-only
        if((flags & 0x20) != 0) {
            selectable = false;
            textColour = 0x606060;
        }
    }

    public void setLabel(String text) {
        // The width includes one extra line height of spacing when a caption exists, and is 0 for
        // a null or empty caption. The text and underline are offset by this value.
        this.labelWidth = (text != null && !text.equals("") ? GameEngine.getFont().stringWidth(text) + GameEngine.lineHeight : 0);
        this.label = text;
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public boolean onConfirm(int buttonId, String text, Object data) {
        // A null text leaves the field unchanged. Unlike onSelect, this path does not strip the
        // cache prefix and does not notify changeListener.
        if(text != null) {
            this.text = text;
        }
        return true;
    }

    @Override
    public void drawBackground(app.drawing2.CanvasPainter c) {
        c.saveCanvas();
        c.clipRect(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);

        // The focus highlight is drawn only while the field is attached and the device has no
        // touch screen.
        if(hasRootView() && !GameEngine.isTouchScreen()) {
            c.setFillColor(GameEngine.skin.listFocusBgColor);
            c.fillRect(bounds.x + 4, bounds.y, bounds.width - 4, bounds.height);
        }

        c.setTextStyle(GameEngine.getFont());
        int labelHeight = GameEngine.getFontHeight();

        if(label != null && !"".equals(label)) {
            c.setFillColor(0x808080);
            c.drawTextAligned(label, bounds.x + GameEngine.lineHeight * 2, bounds.y + bounds.height / 2 - labelHeight / 2, 20);
        }
        c.setFillColor(textColour);

        if(text != null && !"".equals(text)) {
            String shownText = text;

            // flag 2: mask the text like a password
            if((flags & 2) != 0) {
                int l = text.length();
                StringBuffer sb = new StringBuffer(l);

                for (int i = 0; i < l; ++i)
                    sb.append('*');
                shownText = sb.toString();
            }
            c.drawTextAligned(shownText, bounds.x + GameEngine.lineHeight * 4 + labelWidth, bounds.y + bounds.height / 2 - labelHeight / 2, 20);
        }

        // Read-only fields draw no underline. Editable ones run it from the end of the caption to
        // the right edge.
        if((flags & 0x20) == 0) {
            c.setFillColor(0xa0a0a0);
            c.drawLine(bounds.x + GameEngine.lineHeight * 2 + labelWidth, bounds.y + bounds.height / 2 + labelHeight / 2, bounds.x + bounds.width, bounds.y + bounds.height / 2 + labelHeight / 2);
        }
        super.drawBackground(c);
        c.restoreCanvas();
    }

    @Override
    public void setBounds(int l, int t, int w, int h) {
        super.setBounds(l, t, w, h);
    }

    @Override
    public boolean isEnabledIndex(int index) {
        boolean ret = true;

        if((flags & 0x20) != 0) {
            ret = super.isEnabledIndex(index);
        } else if(index == KeyMapConfig.ENTER_KEY_CODE) {
            // With no external listener, Enter opens the file browser. Either way the key counts
            // as handled.
            if (listener == null) {
                openFileBrowser();
            } else {
                listener.onEvent(this);
            }
        } else {
            ret = super.isEnabledIndex(index);
        }
        return ret;
    }

    @Override
    public boolean onSelect(String path) {
        setText(path);
        if(changeListener != null) {
            changeListener.onChange();
        }
        return true;
    }

    public String getText() {
        // Never returns null, so callers can use the result directly.
        return text != null && !text.equals("") ? text : "";
    }

    public byte[] loadBytes() {
        byte[] data = null;

        if(text != null && !text.equals("")) {
            String filePath = text;
            // Storage paths are relative to the image cache directory, so a full path keeps only
            // the part after that prefix.
            if(text.startsWith(GameEngine.getImageCacheDir())) {
                filePath = text.substring(GameEngine.getImageCacheDir().length());
            }
            RecordStore store = GameEngine.getLocalStorage();
            // The long length is narrowed to int, and the whole file is read in a single call.
            int length = (int) store.getFileLength(filePath);

            // Null is returned unless the length is positive and openWritable returns true.
            if (length > 0 && store.openWritable(filePath)) {
                data = new byte[length];
                store.read(data, 0, length);
                store.close();
            }
        }
        return data;
    }

    void openFileBrowser() {
        String cwd = getText();

        if(cwd == null || cwd.equals("")) {
            cwd = defaultPath;
        } else if(!cwd.endsWith("/")) {
            // Keeps everything up to and including the last '/', so "/a/b.png" starts the browser
            // in "/a/". Text with no '/' gives an empty start path.
            cwd = cwd.substring(0, cwd.lastIndexOf("/") + 1);
        }
        GameEngine.registerScene(new FileBrowserScreen(null, this, GameEngine.getLocalizedString(838), dialogTitle, false, cwd));
    }

    @Override
    public void moveBy(int x, int y) {
        super.moveBy(x, y);
    }

    public void setDefaultPath(String path) {
        defaultPath = path;
    }

    @Override
    public boolean isOutside(int x, int y) {
        boolean ret = true;

        // Taps are handled the same way as Enter. The method returns true unless the field is
        // read-only, in which case the base class decides.
        if((flags & 0x20) != 0) {
            ret = super.isOutside(x, y);
        } else if (listener == null) {
            super.isOutside(x, y);
            openFileBrowser();
        } else {
            listener.onEvent(this);
        }
        return ret;
    }

    public void setText(String text) {
        if(text != null) {
            // A null text is stored as "", so getText and drawing never see null.
            if(text.startsWith(GameEngine.getImageCacheDir())) {
                text = text.substring(GameEngine.getImageCacheDir().length());
            }
        } else {
            text = "";
        }
        this.text = text;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public interface ChangeListener {
        void onChange();
    }
}
